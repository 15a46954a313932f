package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkeletonTest {
    @Test
    public void appStarts() {
        assertNotNull(RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
