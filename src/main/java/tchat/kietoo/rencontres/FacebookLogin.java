/*
 * Declares an Activity subclass with no members of its own.
 */
package tchat.kietoo.rencontres;

import android.app.Activity;

public class FacebookLogin extends Activity {
}
