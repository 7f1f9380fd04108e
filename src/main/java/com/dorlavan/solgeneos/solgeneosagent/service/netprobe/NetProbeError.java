package com.dorlavan.solgeneos.solgeneosagent.service.netprobe;

/**
 * Implements all NetProbe server error codes.
 * <p/>
 * These are implemented as an <code>enum</code> to provide these advantages:
 * <ol>
 * <li> enum constants can be nicely formatted in a user interface,
 * and we can access the code directly;
 * <li> each enum constant must be unique; this ensures that two different
 * identifiers cannot accidently be assigned to the same error code;
 * <li> enum types are typesafe: a method that expects an enum {@code NetProbeError}
 * ensures at compile time that any code argument that is passed is the
 * result of a valid expression of type {@code NetProbeError};
 * </ol>
 *
 */
public enum NetProbeError {

    /*
     * 100: miscellaneous
     */
    MISC_ERROR(100),
    NUMBER_OUT_OF_RANGE(101),
    HOST_NOT_TRUSTED(102),
    /*
     * 200: general
     */
    NO_SUCH_METHOD(200),
    WRONG_PARAM_COUNT(201),
    NO_SUCH_SAMPLER(202),
    GATEWAY_NOT_CONNECTED(203),
    GATEWAY_NOT_SUPPORTED(204),
    /*
     * 300: views
     */
    SAMPLER_PARAM_NOT_FOUND(300),
    VIEW_EXISTS(301),
    NO_SUCH_VIEW(302),
    NO_SUCH_STREAM(303),
    VIEW_AND_GROUP_EQUAL(304),
    /*
     * 400: rows, columns, cells, headlines
     */
    NO_SUCH_CELL(400),
    ROW_EXISTS(401),
    COLUMN_EXISTS(402),
    NO_SUCH_HEADLINE(403),
    HEADLINE_EXISTS(404),
    NO_SUCH_ROW(405),
    NO_SUCH_COLUMN(406),
    COLUMN_MISMATCH(407),
    /*
     * 500
     */
    NO_XML_SENT(500);

    // the corresponding error code
    private int mCode;

    /**
     * Codes are not checked for uniqueness here, so two constants given the same number would make
     * valueOf(int) return whichever is declared first.
     */
    private NetProbeError(final int code) {
        mCode = code;
    }

    /**
     * Retrieves the error code of a <code>NetProbeError</code> object.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Gets the {@link NetProbeError} corresponding to the given error code.
     * <p/>
     * This method returns null if code is unrecognized.
     */
    public static NetProbeError valueOf(final int code) {
        // Linear scan over all constants; the list is short, so no lookup map is kept. This
        // overload takes an int, while the generated valueOf(String) still resolves by constant
        // name.
        for (NetProbeError error : NetProbeError.values()) {
            if (error.mCode == code) {
                return error;
            }
        }
        // Callers must handle null; no fallback such as MISC_ERROR is returned for unknown codes.
        return null;
    }
}
