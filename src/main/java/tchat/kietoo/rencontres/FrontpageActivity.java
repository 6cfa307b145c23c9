/*
 * An Activity subclass that adds no fields or methods.
 */
package tchat.kietoo.rencontres;

import android.app.Activity;

public class FrontpageActivity extends Activity {
}
