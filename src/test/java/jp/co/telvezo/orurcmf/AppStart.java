/*
 * Launches the app through Host and waits up to 10 s for EulaActivity to be on top with the Agree
 * button described. It then prints the screen description and saves a screenshot. Native graphics
 * mode is set so that the screenshot is really drawn.
 */
package jp.co.telvezo.orurcmf;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telvezo.Host;
import jp.co.telvezo.HostRunner;
import jp.co.telvezo.orurcmf.activity.EulaActivity;

/**
 * The start: taps the launcher icon on a target phone, follows the activities the app starts,
 * prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host().launch();
        assertTrue(host.waitFor(() -> host.top() instanceof EulaActivity && host.describe().contains("(Agree)"), 10000));
        System.out.println(host.describe());
        host.screenshot("target/screen.png");
    }
}
