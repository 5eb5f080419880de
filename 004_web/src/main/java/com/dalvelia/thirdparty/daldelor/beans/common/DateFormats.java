package com.dalvelia.thirdparty.daldelor.beans.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats of the migration uploads.
 */
public final class DateFormats {

    /**
     * Parses the date column of an upload line: yyyyMMddHHmmss in the server's time zone. Anything
     * else, trailing characters included, gives a ParseException.
     */
    public static Date parseUpl(String s) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(s, pos);
        if (date == null || pos.getIndex() != s.length())
            throw new ParseException("Not a date of the form yyyyMMddHHmmss: " + s, pos.getErrorIndex());
        return date;
    }
}
