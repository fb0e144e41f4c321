import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

import simpleML.XMLRequest;

// The gravitational force of the $USD felt by multiple random forms of currency

// Keys:
//   v = toggle vector visibility
//   c = toggle crosshair visibility (disables other visual modes)
//   s = toggle sparkle visibility (disables other visual modes)
//   n = toggle name visibility
//   m = turn money visibility back on (disables other visual modes)

public class Midterm5 extends PApplet {

  
  // amount of bodies
  int MAX = 64;
  
  /**
   * Filled in netEvent; every slot is null until bodiesReady is true.
   */
  Currency[] currencies = new Currency[MAX];
  Dollar dollar;
  
  // influences all bodies
  boolean showVectors = true;
  
  // Used for requesting XML over HTTP
  XMLRequest xmlRequest;
  
  boolean bodiesReady = false;
  
  PFont font;
  PFont cFont;
  
  boolean showName;
  boolean showCrosshairs;
  boolean showMoney;
  boolean showSparkles;
  
  public void setup() {
    size(800,500);
    background(255);
    smooth();
    showName = false;
    showCrosshairs = false;
    showMoney = true;
    showSparkles = false;
    
    dollar = new Dollar(new PVector(width/2, height/2), 20, 4);  // mass = 20, G = 4
    // get data!!!
    xmlRequest = new XMLRequest(this, "http://finance.example/Academia/Nature/Midterm/financialGrab.php");
    xmlRequest.makeRequest();
    font = loadFont("FrenchScriptMT-48.vlw");
    cFont = loadFont("BitstreamVeraSans-Roman-10.vlw");
  }
  
  public void draw() {
    // For trails
    fill(255, 1);
    rect(0, 0, width, height);
    
    if(bodiesReady) {
      dollar.rollover(mouseX, mouseY);
      dollar.go();
      for(int i = 0; i < currencies.length; i++) {
        PVector force = dollar.calcGravForce(currencies[i]);
        currencies[i].applyForce(force);
        currencies[i].go();      
      }
    }
    // We haven't finished loading, yet!
    else {
      fill(95, 224, 57);
      textFont(font, 48);
      text("Loading Financial Data", 15, 50);
    }
  }
  
  public void mousePressed() {
    dollar.clicked(mouseX, mouseY);
  }
  
  public void mouseReleased() {
    dollar.stopDragging();
  }
  
  public void keyPressed() {
    // Keys do nothing until the data has loaded.
    if(bodiesReady) {
      if(key == 'm') {
        showMoney = true;
      }
      if(key == 'v') {
        showVectors = !showVectors;
      }
      if(key == 'n') {
        showName = !showName;
      }
      if(key == 'c') {
        showCrosshairs = !showCrosshairs;
        showSparkles = false;
        showMoney = false;
      }
      if(key == 's') {
        showSparkles = !showSparkles;
        showCrosshairs = false;
        showMoney = false;
      }
      // Money shows exactly when neither crosshairs nor sparkles are on. Pressing 'c' or 's' a
      // second time therefore brings money back.
      if(!showSparkles && !showCrosshairs) {
        showMoney = true;
      }
      // Runs after the 'm' handler, so turning money on clears the other two modes.
      if(showMoney) {
        showSparkles = false;
        showCrosshairs = false;
      }
    }
  }
  
  public void drawVector(PVector v, PVector loc, float scayl) {
    if(v.mag() > 0) {
      pushMatrix();
      float arrowsize = 4;
      // Translate to location to render vector
      translate(loc.x,loc.y);
      stroke(0);
      // Call vector heading function to get direction and rotate
      rotate(v.heading2D());
      // Calculate length of vector & scale it to be bigger or smaller if necessary
      float len = v.mag()*scayl;
      // Draw three lines to make an arrow (drawn along the x axis since we've rotated to the proper direction)
      line(0,0,len,0);
      line(len,0,len-arrowsize,arrowsize/2);
      line(len,0,len-arrowsize,-arrowsize/2);
      popMatrix();
    }
  }
  
  public void netEvent(XMLRequest r) {
    String[] codes = r.getElementArray("code");
    String[] rates = r.getElementArray("rate");
    for(int i = 0; i < currencies.length; i++) {
      PVector acc = new PVector(0, 0);
      PVector vel = new PVector(random(-1,1), random(-1,1));
      // Starts within the top-left three quarters: x in 0..600 and y in 0..375 at 800x500.
      PVector loc = new PVector(random(width/2+width/4), random(height/2+height/4));
      // Lower exchange rates give heavier bodies: 40/rate is clamped to 1..50, then mapped to a
      // mass of 40..100. Rate 1 gives 40, which maps to about 87.8, and any rate of 0.8 or less
      // gives 100. Both arrays need at least MAX entries.
      float mass = map(constrain(40/parseFloat(rates[i]),1,50),1,50,40,100);  // shoot for inverses
      String code = codes[i];
      currencies[i] = new Currency(acc, vel, loc, mass, code);
    }
    fill(255);
    // Set only after every slot is filled, so draw never reaches a null Currency.
    bodiesReady = true;
  }
  
  
/*****************************************************************************/ 
/**************************** BEGIN CURRENCY CLASS ***************************/
/*****************************************************************************/ 

  class Currency {
    PVector loc;
    PVector vel;
    PVector acc;
    float mass;
    float max_vel;
    float bounce = 1;
    String name;
    PImage bill;
    int pixelColor;
  
    Currency(PVector tacc, PVector tvel, PVector tloc, float tmass, String code) {
      acc = tacc.get();
      vel = tvel.get();
      loc = tloc.get();
      mass = tmass;
      name = code;
      max_vel = 16;
      bill = loadImage(name+".jpg");
      // Sampled before the resize, so (50,25) refers to the full-size image.
      pixelColor = bill.get(50,25);
      // Height 0 keeps the aspect ratio; the bill is as wide in pixels as its mass.
      bill.resize((int)mass, 0);
    }
    
    public PVector getLoc() {
      return loc;
    }
    
    public PVector getVel() {
      return vel;
    }
    
    public float getMass() {
      return mass;
    }
    
    public void applyForce(PVector f) {
      // This turns the force into acceleration in place. It is a new vector each frame, because
      // calcGravForce builds it with PVector.sub.
      f.div(mass);
      acc.add(f);
      if(!showVectors) {
        // Acceleration is tiny, so it is scaled up: 0.128 draws as a 128 px arrow.
        drawVector(f,loc, 1000);
      }
    }
    
    public void go() {
      update();
      render();
    }
  
    public void update() {
      vel.add(acc);
      vel.limit(max_vel);
      loc.add(vel);
      // Forces are re-applied each frame, so acceleration must not carry over.
      acc.mult(0);
    } 
    
    public void render() {
      ellipseMode(CENTER);
      stroke (255);
      fill(255, 100);
      if(!showVectors) {
        drawVector(vel,loc, 20);
      }
      if(showCrosshairs) {
        stroke(pixelColor, 255);
        line(loc.x, 0, loc.x, height);
        line(0, loc.y, width, loc.y);
      }
      if(showSparkles) {
        pushMatrix();
        translate(loc.x, loc.y);
        rotate(vel.heading2D());
        stroke(pixelColor, 255);
        line(0, -200, 0, 200);
        line(200, 0, -200, 0);
        popMatrix();
      }
      if(showMoney) {
        pushMatrix();
        translate(loc.x, loc.y);
        rotate(vel.heading2D());
        imageMode(CENTER);
        image(bill, 0, 0);
        popMatrix();
      }
      if(showName) {
        fill(0);
        textFont(cFont, 10);
        text(name, loc.x, loc.y);
      }
    }
  }

/*****************************************************************************/ 
/***************************** BEGIN DOLLAR CLASS ****************************/
/*****************************************************************************/ 

  class Dollar {
    float mass; // body's mass
    float G;    // Gravitational Constant
    PVector loc;
    boolean dragging = false; 
    boolean rollover = false;
    PVector drag;
    float xtheta, xtheta_vel, ytheta, ytheta_vel;
    
    Dollar(PVector tloc, float tm, float g) {
      loc = tloc.get();
      mass = tm;
      G = g;
      drag = new PVector(0,0);
      ytheta = 0;
      xtheta = 0;
      xtheta_vel = 0.005f;
      ytheta_vel = 0.007f;
    }
    
    public void go() {
      move();
      render();
      // Runs after move(), so while dragging, the mouse position replaces the orbit position.
      // draw() computes gravity afterwards, so it pulls from the dragged spot.
      drag();
    }
    
    public PVector calcGravForce(Currency c) {
      PVector dir = PVector.sub(loc, c.getLoc());          // Calculate direction of force
      // Clamping the distance bounds the force. After applyForce divides by the body's mass, every
      // body accelerates at G*20/d², so between 80/25 = 3.2 and 80/625 = 0.128 px/frame².
      float d = constrain(dir.mag(), 5.0f, 25.0f);         // Distance between objects
      dir.normalize();                                     // Normalize vector (distance doesn't matter here, we just want this vector for direction)
      float force = G * mass * c.getMass() / (d * d) ;     // Calculate gravitational force magnitude
      dir.mult(force);                                     // Get force vector --> magnitude * direction
      return dir;
    }
    
    public void move() {
      // This traces a Lissajous path that stays 100 px inside the edges. At 800x500, x spans
      // 100..700 and y spans 100..400, starting at top centre.
      float xamplitude = width/2-100;
      loc.x = xamplitude * sin(xtheta);
      loc.x = width/2 - loc.x;
      xtheta += xtheta_vel;
      float yamplitude = height/2-100;
      loc.y = yamplitude * cos(ytheta);
      loc.y = height/2 - loc.y;
      ytheta += ytheta_vel;
    }
    
    public void render() {
      ellipseMode(CENTER);
      stroke(0);
      if(dragging) {
        fill(50);
      }
      else if(rollover) {
        fill(100);
      }
      else {
        fill(175, 200);
      }
      // The radius is the hit radius that clicked() and rollover() test.
      ellipse(loc.x, loc.y, mass*2, mass*2);
    }
    
    public void clicked(int mx, int my) {
      // The hit radius equals the mass, which is 20 px here.
      if(dist(mx, my, loc.x, loc.y) < mass) {
        dragging = true;
        // Keeps the offset so the grab point stays under the cursor.
        drag.x = loc.x - mx;
        drag.y = loc.y - my;
      }
    }
    
    public void rollover(int mx, int my) {
      if(dist(mx, my, loc.x, loc.y) < mass) {
        rollover = true;
      }
      else {
        rollover = false;
      }
    }
    
    public void stopDragging() {
      dragging = false;
    }
    
    public void drag() {
      if(dragging) {
        loc.x = mouseX + drag.x;
        loc.y = mouseY + drag.y;
      }
    }
  }
  
  
  static public void main(String args[]) {
    PApplet.main(new String[] { "--bgcolor=#e0dfe3", "Midterm5" });
  }
}
