// Stand-in for the Facebook Android SDK's CallbackManager (facebook-core, login service): hands an activity result
// to the callbacks registered with it. The stand-in LoginManager never starts the Facebook login screen, so no
// result ever comes for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
