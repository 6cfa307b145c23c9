/*
 * Empty Activity subclass; all behaviour is inherited from Activity.
 */
package tchat.kietoo.rencontres;

import android.app.Activity;

public class GoogleLogin extends Activity {
}
