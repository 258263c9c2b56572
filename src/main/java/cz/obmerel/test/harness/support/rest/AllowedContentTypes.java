package cz.obmerel.test.harness.support.rest;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Enum contains allowed content types.
 * If newly used content type should be added,
 * it must be added to this enum and used via one of available methods
 * (see <code>getByMimeType</code>)
 */
public enum AllowedContentTypes {

    PDF("pdf", "application/pdf"),
    ;

    /**
     * Keyed by MIME type; toMap would fail at class init if two constants shared a content type.
     */
    private static final Map<String, AllowedContentTypes> CONTENT_TYPES_VALUE_LOOKUP;

    static {
        CONTENT_TYPES_VALUE_LOOKUP = EnumSet.allOf(AllowedContentTypes.class).stream()
        .collect(Collectors.toMap(el -> el.contentType, Function.identity()));
    }

    private final String extension;
    private final String contentType;

    AllowedContentTypes(final String extension, final String contentType) {
        this.extension = extension;
        this.contentType = contentType;
    }

    public String getExtension() {
        return this.extension;
    }

    /**
     * Lookup is exact and case-sensitive, so "application/PDF" is rejected; a null type throws.
     */
    public static AllowedContentTypes getByMimeType(String contentType) {
        if (CONTENT_TYPES_VALUE_LOOKUP.get(contentType) != null) {
            return CONTENT_TYPES_VALUE_LOOKUP.get(contentType);
        } else {
            throw new IllegalStateException("Content type of Base64 String is not allowed: " + contentType);
        }
    }
}
