/*
 * The host's part that Robolectric leaves out, shared by the start (Launch) and the tests: it
 * creates HouseService and hands it to bindService, starts the stand-in site, and runs the main
 * looper as the phone would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evreren.tfondo.client.HouseService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {
	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HouseService service = Robolectric.setupService(HouseService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HouseService.class),
				service.onBind(null));
		Site.start();
	}

	/** Runs what is posted to the main looper until done holds; false if it doesn't within 10 s. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < deadline);
		return false;
	}
}
