package cn.callalin.android.common.config;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import cn.callalin.android.common.utils.MiscUtils;

import com.baidu.location.LocationClient;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class CallalinConfigTest {

    @After
    public void tearDown() {
        // The position property is process-wide, so it is cleared after each test or later tests
        // would start with this fix.
        System.clearProperty(LocationClient.POSITION_PROPERTY);
    }

    @Test
    public void theDevicesFixBecomesTheCachedCityThatRequestsCarry() throws Exception {
        System.setProperty(LocationClient.POSITION_PROPERTY, "31.2304,121.4737");

        CallalinConfig.setApplication(RuntimeEnvironment.getApplication());

        // The city is filled in after setApplication returns, so the test polls for it instead of
        // reading it at once.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "上海".equals(CallalinConfig.getCachedLocatedData().getCityName());
            }
        });
        MiscUtils.LocatedData city = CallalinConfig.getCachedLocatedData();
        assertEquals("上海", city.getCityName());
        assertEquals("310000", city.getCityCode());
        assertEquals("上海", city.getProvince());

        StringBuilder url = new StringBuilder("http://error.vendor.example/submit");
        // buildApiUrl appends to the builder in place, and the cached city must come out as
        // _cityName and _cityCode query parameters.
        MiscUtils.buildApiUrl(url, false);
        assertEquals("上海", Uri.parse(url.toString()).getQueryParameter("_cityName"));
        assertEquals("310000", Uri.parse(url.toString()).getQueryParameter("_cityCode"));
    }
}
