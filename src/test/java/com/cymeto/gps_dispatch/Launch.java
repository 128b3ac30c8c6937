package com.cymeto.gps_dispatch;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: the program from its launcher under Robolectric, against the backend's stand-in, logged in with
 * -Duser and -Dpass; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        Activity a = host.launch();
        System.out.println(Host.screen(a));
        a = host.loginScreen();
        System.out.println(Host.screen(a));
        Host.submit(a, System.getProperty("user", "admin"), System.getProperty("pass", "123456"));
        a = host.next(a);
        while (a != null) {
            System.out.println(Host.screen(a));
            a = host.next(a);
        }
    }
}
