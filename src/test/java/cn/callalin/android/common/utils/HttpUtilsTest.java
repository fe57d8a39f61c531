package cn.callalin.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void getReadsTheBodyOverHttpsAndAFailedStatusThrows() throws Exception {
        // The request goes over https.
        JSONObject config = new JSONObject(HttpUtils.httpGet("https://config.appvendor.example/api/open/config/check.htm"));
        assertTrue(config.getBoolean("result"));
        assertEquals("考场路线", config.getJSONObject("data").getJSONArray("appmain_slideview_list")
                .getJSONObject(0).getString("title"));
        try {
            // An error status throws IOException instead of returning the error page as a body.
            HttpUtils.httpGet("http://config.appvendor.example/no/such/page");
            fail("a 404 must not read as a body");
        } catch (IOException expected) {
        }
    }

    @Test
    public void postSendsAUtf8Form() throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The ampersand and Chinese text must arrive intact. That needs UTF-8 form encoding with &
        // escaped, not read as a field separator.
        form.add(new BasicNameValuePair("content", "灯光模拟 & 路考"));
        form.add(new BasicNameValuePair("contact", "13800138000"));
        String back = HttpUtils.httpPost("http://feedback.vendor.example/api/open/feedback/save.htm", form);
        assertTrue(new JSONObject(back).getBoolean("success"));
        assertTrue(StandIn.received("feedback").contains("\"content\":\"灯光模拟 & 路考\""));
    }
}
