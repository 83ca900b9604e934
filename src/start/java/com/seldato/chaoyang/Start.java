package com.seldato.chaoyang;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: the stub server, before the app starts, then the app on a Robolectric device (see Device); then each line
 * of standard input is played (see Device.play) while the device's clock follows real time.
 * It ends at the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startStubServer() throws Exception {
        Device.startStubServer();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        Device device = new Device();
        System.out.println("ready");
        reader.start();
        long last = System.currentTimeMillis();
        long next = last;
        while (true) {
            // a line each half second at most, as a user plays them: what one starts settles first
            String line = last < next ? null : lines.poll(20, TimeUnit.MILLISECONDS);
            if (last < next) {
                Thread.sleep(20);
            }
            long now = System.currentTimeMillis();
            device.run(now - last);
            last = now;
            if (END.equals(line)) {
                for (int i = 0; i < 150; i++) {
                    Thread.sleep(20);
                    device.run(20);
                }
                return;
            }
            if (line != null && !line.trim().isEmpty()) {
                next = now + 500;
                try {
                    device.play(line.trim());
                } catch (Exception e) {
                    System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }
}
