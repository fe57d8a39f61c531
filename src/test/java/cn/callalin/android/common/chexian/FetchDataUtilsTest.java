package cn.callalin.android.common.chexian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FetchDataUtilsTest {

    /**
     * Only the year varies, so price differences come from the car's age.
     */
    private static ArrayList<CheXianDataItem> quote(int year) throws Exception {
        FetchDataUtils.CheXianJiSuanCar car = new FetchDataUtils.CheXianJiSuanCar();
        car.setYear(year);
        car.setPrice(150000);
        car.setExpiredMonth(6);
        car.setCarno("京A12345");
        car.setPhoneNum("13800138000");
        car.setGender("男");
        car.setFullName("王小明");
        return FetchDataUtils.doFetchData(car);
    }

    @Test
    public void aQuoteGivesTheHotFullAndBasicOffersPricedByTheCar() throws Exception {
        // The year is taken relative to now, so the ages stay the same as time passes.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<CheXianDataItem> offers = quote(thisYear - 3);
        assertEquals(3, offers.size());
        assertEquals("热门套餐", offers.get(0).getType());
        assertEquals("全面保障", offers.get(1).getType());
        assertEquals("基本保障", offers.get(2).getType());
        assertTrue(offers.get(1).getScope().contains("盗抢险"));
        for (CheXianDataItem offer : offers) {
            assertTrue(offer.getActualPrice() < offer.getMarketPrice());
        }
        // The request carries the price as a double followed by the year, e.g. "150000.0 2021" for
        // a car from 2021.
        assertTrue(StandIn.received("insurance").contains("150000.0 " + (thisYear - 3)));

        // A current-year car must have a higher market price for the hot offer than a
        // three-year-old one.
        ArrayList<CheXianDataItem> newer = quote(thisYear);
        assertTrue(newer.get(0).getMarketPrice() > offers.get(0).getMarketPrice());
    }
}
