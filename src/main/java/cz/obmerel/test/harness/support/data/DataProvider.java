package cz.obmerel.test.harness.support.data;

/**
 * Marker interface for data builders created by {@link Builders#newDataBuilder(Class,
 * cz.obmerel.test.harness.context.StoreAccessor)}.
 *
 * <p>It must be an interface for the magic via method annotations to work, but besides that the parameterized type is
 * not relevant. It is here merely to help how the interface's methods will be used.</p>
 * <p>Its methods are handled according to their names, default implementations and the following annotations:</p>
 * <ul><li>{@link Persists} - annotate a method that persists the built entity; modifications via {@code with...}
 * methods are not allowed afterwards</li>
 * <li>{@link Value} - annotate a method to return a fixed value specified by {@link Value#value()}</li>
 * <li>{@link Date} - annotate a method to return a date calculated by the values specified in the annotation</li>
 * <li>{@link Generate} - annotate a method to return a value produced by the generator of the given
 * {@link GeneratorType}</li></ul>
 *
 * <p>If no rule applies to a method, an {@link IllegalStateException} is thrown.</p>
 *
 * Besides these methods, {@link DataProvider}s have access to all the methods of
 * {@link cz.obmerel.test.harness.context.StoreAccessor}, which are delegated to the harness passed to the builder.
 */
public interface DataProvider<B extends DataProvider<B>> {

}
