package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvator.net.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsFourOnboardingPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.onboardingPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.onboardingIndicatorInk));
        TextView title = pager.findViewById(R.id.titleView);
        assertEquals("Bulk SMS", title.getText().toString());
    }
}
