package com.dalvelia.utils.string;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used when text is written as bytes.
 */
public final class ChS {

    public static final Charset UTF8 = StandardCharsets.UTF_8;
}
