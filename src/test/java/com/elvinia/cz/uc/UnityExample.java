/*
 * Each line splits at its first space into a method name and at most one String argument, which
 * may itself contain spaces. The declared method of that arity is looked up, opened with
 * setAccessible and invoked. The main looper is idled after launch and after every call, so posted
 * SDK answers and UI-thread messages print under the "> " echo of the call that caused them.
 */
package com.elvinia.cz.uc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the part of the game's Unity scripts: launches MainActivity, then calls the activity's
 * methods by name, one line of the file named by -Dcalls each ("name" or "name argument").
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) {
				continue;
			}
			String[] call = line.split(" ", 2);
			System.out.println("> " + line);
			Object[] args = Arrays.copyOfRange(call, 1, call.length);
			Method method = MainActivity.class.getDeclaredMethod(call[0],
					args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
			method.setAccessible(true);
			method.invoke(activity, args);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
