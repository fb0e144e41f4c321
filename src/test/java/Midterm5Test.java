/*
 * Starts two copies of the sketch before any test runs and steers each one's data request through
 * Java's proxy properties. The loading copy's connection is accepted by a silent socket, so it
 * stays on its loading screen. The other copy waits until bodiesReady is set from the stub's
 * rates. Tests drive the copies with dispatched AWT key and mouse events, wait on frameCount, and
 * then read public fields and pixels. All tests share the one loaded sketch, so flags and
 * positions carry over from one test to the next.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import processing.core.PApplet;
import processing.core.PVector;

// Runs the sketch as main() does, under a display (xvfb-run), with its request carried by Java's
// proxy settings: one sketch to a proxy that never answers, one to the stand-in financial server.
public class Midterm5Test {
  static HttpServer server;
  static ServerSocket silentProxy;
  static Socket silentRequest;
  static Midterm5 loading;
  static Midterm5 sketch;

  @BeforeClass
  public static void start() throws Exception {
    // The proxy port is set before each run(), and accept() blocks until the first sketch has
    // connected. Only then is the port switched to the stub, so the loading copy cannot reach the
    // real data.
    System.setProperty("http.proxyHost", "localhost");
    silentProxy = new ServerSocket(0);
    System.setProperty("http.proxyPort", "" + silentProxy.getLocalPort());
    loading = run();
    silentProxy.setSoTimeout(20000);
    silentRequest = silentProxy.accept();

    // Port 0 picks a free port. Because the stub acts as the proxy, the sketch's full-URL request
    // arrives there and is matched by its path.
    server = FinancialDataServer.start("stubs/rates.csv", 0);
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    sketch = run();
    waitFor(() -> sketch.bodiesReady);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop(0);
  }

  static Midterm5 run() {
    Midterm5 s = new Midterm5();
    PApplet.runSketch(new String[] { "--bgcolor=#e0dfe3", "Midterm5" }, s);
    return s;
  }

  /**
   * Polls every 10 ms and fails with "timed out" if the condition is still false after 20 seconds.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while(!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static void frames(Midterm5 s, int n) throws InterruptedException {
    // The target is fixed before waiting, so the wait covers n frames from the call: for example,
    // frameCount 100 with n 3 waits for frame 103.
    int target = s.frameCount + n;
    waitFor(() -> s.frameCount >= target);
  }

  static void key(Midterm5 s, char c) throws InterruptedException {
    s.dispatchEvent(new KeyEvent(s, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
    // Waiting three frames lets the animation thread handle the event before the caller asserts.
    frames(s, 3);
  }

  static void mouse(int id, int x, int y) throws InterruptedException {
    sketch.dispatchEvent(new MouseEvent(sketch, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    frames(sketch, 3);
  }

  // Runs the check while the animation thread is idle, so it sees one settled frame.
  static void paused(Runnable check) throws InterruptedException {
    // Stopping the loop and sleeping 200 ms lets any frame in progress finish. The finally block
    // restarts drawing even when the check throws.
    sketch.noLoop();
    try {
      Thread.sleep(200);
      check.run();
    } finally {
      sketch.loop();
    }
  }

  @Test
  public void showsLoadingScreenAndIgnoresKeysUntilDataArrives() throws Exception {
    frames(loading, 5);
    assertEquals(800, loading.width);
    assertEquals(500, loading.height);
    assertEquals(new Color(0xe0dfe3), ((javax.swing.JFrame)loading.frame).getContentPane().getBackground());
    boolean green = false;
    // Searches the band of x from 15 to 499 and y from 10 to 59 for one pixel in the loading
    // text's green.
    for(int x = 15; x < 500 && !green; x++) {
      for(int y = 10; y < 60 && !green; y++) {
        green = loading.get(x, y) == loading.color(95, 224, 57);
      }
    }
    assertTrue("no loading text", green);
    assertEquals(loading.color(255), loading.get(700, 400));

    key(loading, 'c');
    assertFalse(loading.bodiesReady);
    assertFalse(loading.showCrosshairs);
  }

  @Test
  public void makesOneBodyPerServedCurrency() {
    assertEquals(64, sketch.currencies.length);
    assertEquals("EUR", sketch.currencies[0].name);
    Midterm5.Currency eur = sketch.currencies[0];
    // EUR at 0.86 gives 40/0.86 = 46.51, minus 1 = 45.51, times 60/49 = 55.73, plus 40 = 95.73.
    assertEquals(40 + 60 * (40 / 0.86f - 1) / 49, eur.mass, 0.01);
    assertEquals((int)eur.mass, eur.bill.width);
    assertEquals(sketch.loadImage("EUR.jpg").get(50, 25), eur.pixelColor);
  }

  @Test
  public void massIsClampedForVeryHighAndVeryLowRates() {
    assertEquals("JPY", sketch.currencies[1].name);  // 155 per dollar
    // At 155, 40/155 - 1 is negative, so the mass is clamped up to 40. At 0.307 the formula gives
    // about 149, which is clamped down to 100.
    assertEquals(40, sketch.currencies[1].mass, 0.001);
    assertEquals("KWD", sketch.currencies[38].name); // 0.307 per dollar
    assertEquals(100, sketch.currencies[38].mass, 0.001);
  }

  @Test
  public void everyFrameMovesTheDollarAndTheBodies() throws Exception {
    float theta = sketch.dollar.xtheta;
    PVector[] before = new PVector[64];
    for(int i = 0; i < 64; i++) before[i] = sketch.currencies[i].loc.get();
    frames(sketch, 3);
    assertTrue(sketch.dollar.xtheta > theta);
    for(int i = 0; i < 64; i++) {
      assertNotEquals(before[i], sketch.currencies[i].loc);
    }
  }

  @Test
  public void gravityIsBoundedByTheDistanceClampAndSpeedsTheBody() {
    Midterm5.Dollar dollar = sketch.new Dollar(new PVector(400, 250), 20, 4);
    Midterm5.Currency near = sketch.new Currency(new PVector(), new PVector(), new PVector(397, 250), 50, "EUR");
    Midterm5.Currency far = sketch.new Currency(new PVector(), new PVector(), new PVector(500, 250), 50, "EUR");
    // The near body's distance of 3 is raised to 5, giving 4*20*50/25 = 160. The far body's
    // distance of 100 is cut to 25, giving 6.4, which points toward the dollar and so has a
    // negative x.
    assertEquals(4 * 20 * 50 / 25f, dollar.calcGravForce(near).mag(), 0.001);
    PVector pull = dollar.calcGravForce(far);
    assertEquals(-4 * 20 * 50 / 625f, pull.x, 0.001);
    assertEquals(0, pull.y, 0.001);

    far.applyForce(pull);
    far.update();
    // 6.4 divided by mass 50 gives 0.128 per update. The second update leaves the velocity
    // unchanged, so acceleration is cleared after each update.
    assertEquals(500 - 0.128f, far.loc.x, 0.0001);
    far.update();
    assertEquals(-0.128f, far.vel.x, 0.0001);

    far.vel.set(30, 40, 0);
    far.update();
    // A velocity of (30,40) has magnitude 50, which is limited to 16.
    assertEquals(16, far.vel.mag(), 0.001);
  }

  @Test
  public void theDollarIsDrawnAndDraggedWithItsGrabOffset() throws Exception {
    Midterm5.Dollar dollar = sketch.dollar;
    PVector at = dollar.loc.get();
    mouse(MouseEvent.MOUSE_PRESSED, (int)at.x + 40, (int)at.y);
    assertFalse(dollar.dragging);
    mouse(MouseEvent.MOUSE_RELEASED, (int)at.x + 40, (int)at.y);

    at = dollar.loc.get();
    mouse(MouseEvent.MOUSE_PRESSED, (int)at.x + 5, (int)at.y + 3);
    assertTrue(dollar.dragging);
    // The offset is loc minus the mouse position. The tolerance of 4 absorbs the int truncation
    // and the dollar's motion between frames.
    assertEquals(-5, dollar.drag.x, 4);
    assertEquals(-3, dollar.drag.y, 4);
    mouse(MouseEvent.MOUSE_DRAGGED, 200, 150);
    assertEquals(200 + dollar.drag.x, dollar.loc.x, 0);
    assertEquals(150 + dollar.drag.y, dollar.loc.y, 0);
    assertTrue(dollar.rollover);

    paused(() -> {
      sketch.g.beginDraw();
      sketch.background(255);
      dollar.render();
      sketch.g.endDraw();
      assertEquals(sketch.color(50), sketch.get((int)dollar.loc.x, (int)dollar.loc.y));
      assertEquals(sketch.color(255), sketch.get((int)(dollar.loc.x + dollar.mass + 2), (int)dollar.loc.y));
    });

    mouse(MouseEvent.MOUSE_RELEASED, 200, 150);
    assertFalse(dollar.dragging);
    frames(sketch, 2);
    // After release, x again follows the orbit, using the angle from before the last xtheta
    // increment.
    paused(() -> assertEquals(sketch.width/2 - (sketch.width/2-100) * PApplet.sin(dollar.xtheta - dollar.xtheta_vel), dollar.loc.x, 0.01));
  }

  @Test
  public void keysSwitchTheViews() throws Exception {
    key(sketch, 'v');
    assertFalse(sketch.showVectors);
    key(sketch, 'n');
    assertTrue(sketch.showName);

    // 'c' turns crosshairs on and money off. Each 's' turns crosshairs off: the first turns
    // sparkles on, and the second turns money back on.
    key(sketch, 'c');
    assertTrue(sketch.showCrosshairs);
    assertFalse(sketch.showMoney);
    key(sketch, 's');
    assertTrue(sketch.showSparkles);
    assertFalse(sketch.showCrosshairs);
    assertFalse(sketch.showMoney);
    key(sketch, 's');
    assertTrue(sketch.showMoney);
    key(sketch, 'c');
    key(sketch, 'm');
    assertTrue(sketch.showMoney);
    assertFalse(sketch.showCrosshairs);
  }
}
