package cz.obmerel.test.harness.support.greenscreen;

/**
 * A support interface meant to be extended in order to facilitate the creation of Green Screen Flows based on the
 * Builder API.
 *
 * @see Builders#newGreenScreenFlowBuilder(Class, cz.obmerel.test.harness.endpoints.greenscreen.GreenScreenEndpoint,
 * cz.obmerel.test.harness.context.StoreAccessor)
 *
 * @param <A> the flow type itself
 */
public interface GreenScreenFlow<A extends GreenScreenFlow<A>> extends Builder {
    
}
