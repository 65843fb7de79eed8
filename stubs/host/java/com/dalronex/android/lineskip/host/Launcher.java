// Stand-in for the device's start of the program: starts the backend stand-in, launches MainActivity
// in Robolectric (which plays Android), shows the screen, then follows commands read from standard
// input, showing the screen after each:
//   tap LABEL [#N] | hold LABEL [#N] | type FIELD TEXT | menu TITLE | picture FILE | refresh | back | quit
// The screen is printed as text (* marks what can be tapped, > a field) and saved as a PNG picture
// in target/screens/.
package com.dalronex.android.lineskip.host;

import android.content.Context;
import android.content.Intent;

import com.dalronex.android.lineskip.MainActivity;
import com.dalronex.android.lineskip.stub.StubServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {Geocoding.class, Device.Navigation.class})
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + server.port())
                .putInt("corporation_id", Integer.getInteger("corporation_id", context.getResources()
                        .getInteger(com.dalronex.android.lineskip.R.integer.corporation_id))).commit();
        Geocoding.data = server.state();
        File screens = new File("target/screens");
        screens.mkdirs();
        Device device = new Device();
        device.start(new Intent(context, MainActivity.class));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (int shot = 1; ; shot++) {
            File png = new File(screens, String.format("screen-%02d.png", shot));
            device.screenshot(png.getPath());
            System.out.print(device.screenText());
            System.out.println("   (picture: " + png + ")");
            System.out.print("> ");
            String line = in.readLine();
            if (line == null || line.trim().equals("quit"))
                break;
            String[] words = line.trim().split(" ", 3);
            // "LABEL #N" names the Nth view showing LABEL.
            String label = line.trim().substring(words[0].length()).trim().replaceAll(" #\\d+$", "");
            int nth = line.trim().matches(".* #\\d+") ? Integer.parseInt(line.trim().replaceAll(".* #", "")) : 1;
            boolean done;
            if (words[0].equals("tap") && words.length > 1)
                done = device.tap(label, nth);
            else if (words[0].equals("hold") && words.length > 1)
                done = device.hold(label, nth);
            else if (words[0].equals("type") && words.length > 2)
                done = device.type(words[1], words[2]);
            else if (words[0].equals("menu") && words.length > 1)
                done = device.menu(label);
            else if (words[0].equals("picture") && words.length > 1)
                done = device.picture(label);
            else if (words[0].equals("refresh"))
                done = device.refresh();
            else if (words[0].equals("back")) {
                device.back();
                done = true;
            } else
                done = false;
            if (!done)
                System.out.println("[device] nothing to do for: " + line);
        }
        server.stop();
    }
}
