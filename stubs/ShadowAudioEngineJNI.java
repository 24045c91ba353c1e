/*
 * Stand-in for the live player's native audio engine under Robolectric: with the player's native
 * calls left as no-ops its status comes back null, and the player's status tick stops the main
 * looper with a NullPointerException two seconds after play starts. This answers an empty status.
 * Named in src/test/resources/robolectric.properties.
 */
package stubs;

import com.tencent.liteav.basic.module.StatusBucket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tencent.liteav.audio.impl.TXCAudioEngineJNI", isInAndroidSdk = false)
public class ShadowAudioEngineJNI {

    @Implementation
    protected static StatusBucket nativeGetStatus(int id) {
        return new StatusBucket();
    }
}
