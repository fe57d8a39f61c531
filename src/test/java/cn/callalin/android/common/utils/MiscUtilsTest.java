package cn.callalin.android.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;


import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {


    @Test
    public void buildApiUrlAppendsTheStandardParametersAsAQuery() {
        StringBuilder bare = new StringBuilder("http://error.vendor.example/submit");
        MiscUtils.buildApiUrl(bare, false);
        // With no existing query, "?" is added and the standard parameters, all starting with "_",
        // follow it.
        assertTrue(bare.toString(), bare.toString().startsWith("http://error.vendor.example/submit?_"));
        Uri uri = Uri.parse(bare.toString());
        assertEquals("android", uri.getQueryParameter("_platform"));
        assertEquals("jiakaokemu3", uri.getQueryParameter("_product"));
        assertEquals("callalin", uri.getQueryParameter("_vendor"));

        StringBuilder withQuery = new StringBuilder("http://call-service.example/callphone.ashx?event=tel");
        // An existing query is kept and extended. The result must still take a further "&phone="
        // parameter.
        MiscUtils.buildApiUrl(withQuery, false);
        withQuery.append("&phone=13800138000");
        uri = Uri.parse(withQuery.toString());
        assertEquals("tel", uri.getQueryParameter("event"));
        assertEquals("13800138000", uri.getQueryParameter("phone"));
        assertEquals("4.3", uri.getQueryParameter("_webviewVersion"));
    }

    @Test
    public void parsersFallBackOnBadInput() {
        // Spaces become "+", "&" becomes "%26", and Chinese characters become their UTF-8 escapes.
        assertEquals("%E7%A7%91%E7%9B%AE+3%26x", MiscUtils.safeURLEncode("科目 3&x", "UTF-8"));
        // "utf8" is accepted as a charset name.
        assertEquals("科目 3&x", MiscUtils.safeURLDecode("%E7%A7%91%E7%9B%AE+3%26x", "utf8"));
        assertEquals("", MiscUtils.safeURLEncode(null, "UTF-8"));
        // A malformed escape such as a trailing "%" gives the input back unchanged.
        assertEquals("100%", MiscUtils.safeURLDecode("100%", "UTF-8"));
        // An unknown charset gives "" rather than an exception.
        assertEquals("", MiscUtils.safeURLEncode("x", "no-such-charset"));

        // Surrounding spaces are trimmed. Partly numeric text or null gives the default.
        assertEquals(42, MiscUtils.parseInt(" 42 ", 7));
        assertEquals(7, MiscUtils.parseInt("4x2", 7));
        assertEquals(7, MiscUtils.parseInt(null, 7));

        // Matching of "TRUE" ignores case.
        assertTrue(MiscUtils.parseBoolean("TRUE", false));
        assertFalse(MiscUtils.parseBoolean("false", true));
        assertTrue(MiscUtils.parseBoolean("yes", true));
        assertFalse(MiscUtils.parseBoolean(null, false));

        Calendar day = Calendar.getInstance();
        day.setTime(MiscUtils.parseDate("2012-05-13 08:30:00", "yyyy-MM-dd HH:mm:ss"));
        assertEquals(2012, day.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, day.get(Calendar.MONTH));
        assertEquals(30, day.get(Calendar.MINUTE));
        // Text that does not fit the pattern, or null, gives null rather than an exception.
        assertNull(MiscUtils.parseDate("13/05/2012", "yyyy-MM-dd"));
        assertNull(MiscUtils.parseDate(null, "yyyy-MM-dd"));
        assertFalse(MiscUtils.isTheSameDay(null, day.getTime()));
    }

    @Test
    public void onlyMobileNumbersAreCellphones() {
        // Eleven digits with a mobile prefix pass. A "12" prefix, ten digits, a landline with a
        // dash, empty text and null fail.
        assertTrue(MiscUtils.isCellphone("13800138000"));
        assertTrue(MiscUtils.isCellphone("19912345678"));
        assertFalse(MiscUtils.isCellphone("12800138000"));
        assertFalse(MiscUtils.isCellphone("1380013800"));
        assertFalse(MiscUtils.isCellphone("010-62345678"));
        assertFalse(MiscUtils.isCellphone(""));
        assertFalse(MiscUtils.isCellphone(null));
    }

    @Test
    public void sharedPreferenceValuesRoundTripByType() {
        MiscUtils.setSharedPreferenceValue("setting.db", "currentCity", "上海");
        // Keys may be URLs. Each value comes back with the type it was stored with.
        MiscUtils.setSharedPreferenceValue("html5_share", "http://a.example/", false);
        MiscUtils.setSharedPreferenceValue("share.db", "lastFetch", 1234567890123L);
        assertEquals("上海", MiscUtils.getSharepreferenceValue("setting.db", "currentCity", "北京"));
        assertFalse(MiscUtils.getSharepreferenceValue("html5_share", "http://a.example/", true));
        assertEquals(1234567890123L, MiscUtils.getSharepreferenceValue("share.db", "lastFetch", 0L));
        // A missing key, or a file never written, gives the default.
        assertEquals("北京", MiscUtils.getSharepreferenceValue("setting.db", "other", "北京"));
        assertTrue(MiscUtils.getSharepreferenceValue("other.db", "http://a.example/", true));
    }

    @Test
    public void base64DecodesPaddedTextAcrossLines() throws Exception {
        // The newline inside the encoded text is skipped, and "=" padding is handled.
        assertArrayEquals("科目三路考".getBytes("UTF-8"), Base64.decode("56eR55uu\n5LiJ6Lev6ICD".toCharArray()));
        assertArrayEquals("ab".getBytes("UTF-8"), Base64.decode("YWI=".toCharArray()));
    }
}
