package cn.callalin.android.common.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.config.CityManager;
import cn.callalin.android.common.store.WeatherInfo;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.weather.utils.WeatherUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherInfoManagerTest {

    /**
     * An array, so the anonymous CityManager can change the current city.
     */
    private final String[] city = { "北京" };

    @After
    public void tearDown() {
        // Both the city manager and the default time zone are global, so they are reset after each
        // test.
        CallalinConfig.setCityManager(null);
        TimeZone.setDefault(null);
    }

    @Test
    public void aCitysWeatherIsFetchedFromTodayKeptAndItsRestrictionRead() throws Exception {
        CallalinConfig.setCityManager(new CityManager() {
            @Override
            public String getCurrentCity() {
                return city[0];
            }

            @Override
            public void setCurrentCity(String cityName) {
                city[0] = cityName;
            }
        });
        List<WeatherInfo> days = WeatherUtils.refreshWeatherInfoList("北京");
        assertEquals(3, days.size());
        // The first entry is today's date, whatever dates the server data holds.
        assertTrue(MiscUtils.isTheSameDay(new Date(), days.get(0).getCurrentDate()));
        assertEquals("多云转晴", days.get(0).getDetail());
        assertEquals("腊月初三", days.get(0).getLunarDate());

        WeatherInfoManager manager = new WeatherInfoManager();
        // A fresh manager with nothing stored needs a refresh.
        assertTrue(manager.isNeedToRefresh());
        manager.updateWeatherInfoList(days, "北京");
        assertFalse(manager.isNeedToRefresh());
        assertEquals(Arrays.asList("3", "8"), manager.getTodayRestriction());
        assertEquals(Arrays.asList("4", "9"), manager.getTomorrowRestriction());

        // A new instance reads back what the previous one stored.
        WeatherInfoManager reloaded = new WeatherInfoManager();
        assertEquals("北京", reloaded.getCity());
        assertEquals(3, reloaded.getWeatherInfoList().size());
        assertFalse(reloaded.isNeedToRefresh());
        // Changing the current city makes the stored list stale for the old city.
        CallalinConfig.setCurrentCity("上海");
        assertTrue(reloaded.isNeedToRefresh());

        atHour(12);
        // The same weather maps to 3.png at noon but to 4.png at 3 a.m. (see the next test).
        assertEquals("data/weather/3.png", WeatherUtils.getCurrentWeatherImagePath(days.get(0)));

        JSONObject weather = new JSONObject(StandIn.data("weather.json"));
        // The entry is copied through toString so the Beijing data stays untouched. Its Note
        // "癸酉日|腊月初五" yields the lunar date after the "|", namely 腊月初五.
        weather.put("上海", new JSONArray().put(new JSONObject(weather.getJSONArray("北京").getJSONObject(1).toString()).put("Note", "癸酉日|腊月初五")));
        StandIn.setData("weather.json", weather.toString());
        try {
            assertEquals("腊月初五", WeatherUtils.refreshWeatherInfoList("上海").get(0).getLunarDate());
        } finally {
            StandIn.removeData("weather.json");
        }
    }

    @Test
    public void atNightAWeatherKeepsItsIconUnlessItHasANightOne() {
        atHour(3);
        WeatherInfo info = new WeatherInfo();
        info.setDetail("多云转晴");
        assertEquals("data/weather/4.png", WeatherUtils.getCurrentWeatherImagePath(info));
        info.setDetail("中雨");
        assertEquals("data/weather/7.png", WeatherUtils.getCurrentWeatherImagePath(info));
        info.setDetail("多云");
        assertEquals("data/weather/4.png", WeatherUtils.getCurrentWeatherImagePath(info));
    }

    /** Makes the default time zone one in which it is now the given hour. */
    private static void atHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked example: at 20:xx UTC, hour 12 gives (12 - 20 + 24) % 24 = 16, so GMT+16:00. The
        // +24 keeps the offset non-negative.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (hour - utcHour + 24) % 24)));
    }
}
