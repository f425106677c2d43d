/*
 * Checks that StationDetails, started with Global.stationMap null as if no station were
 * long-tapped, is already finishing once setup is done.
 */
package com.norlarix.moscowmetro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationDetailsTest {

	@Test
	public void withNoStationChosenItFinishesAtOnce() {
		Global.stationMap = null;
		StationDetails activity = Robolectric.buildActivity(StationDetails.class).setup().get();
		assertTrue(activity.isFinishing());
	}
}
