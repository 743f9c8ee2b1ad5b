/*
 * Checks renderer rules under Robolectric: texture reference counts, emitter timing and caps,
 * typed messages through the Scenegraph, state machine shutdown and the OpenGL view's background
 * fade. The emitter tests move time by hand through run, at 0.05 s per step, so step counts
 * convert directly into seconds. TextureManager and Scenegraph are singletons. Each test that
 * counts Scenegraph nodes calls releaseInstance first, so earlier tests leave nothing queued. The
 * emitter helper stores its parent FrameLayout in a static field, so assertions read the children
 * of the most recently built emitter's parent.
 */
package com.velteno.liboffers.gui.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.velteno.liboffers.gui.bubblegui.badgenode.imageview.BadgeNodeImageViewImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewDelegate;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.imageview.EmitterNodeImageViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** What runs without a GPU: textures, the emitter's rules, messages, states and the background's fade. */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest {

    @Test
    public void texturesAreSharedByIdentifierUntilTheLastRelease() {
        TextureManager textures = TextureManager.getInstance();
        // An identifier that was never added gives null rather than a texture.
        assertNull(textures.retainTextureForIdentifier("bubble"));
        // Adding counts as the first reference: add, retain, release, retain leaves two, so both
        // releases below are needed before retain gives null again.
        textures.addTextureForIdentifier("bubble", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull("a second sprite shares it", textures.retainTextureForIdentifier("bubble"));
        textures.releaseTextureForIdentifier("bubble");
        assertNotNull(textures.retainTextureForIdentifier("bubble"));
        textures.releaseTextureForIdentifier("bubble");
        textures.releaseTextureForIdentifier("bubble");
        assertNull("deleted with the last release", textures.retainTextureForIdentifier("bubble"));

        textures.addTextureForIdentifier("badge", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Dropping the singleton loses what it held: the new instance has no "badge" even though
        // it was never released.
        TextureManager.releaseInstance();
        assertNull(TextureManager.getInstance().retainTextureForIdentifier("badge"));
    }

    /**
     * Set by every call to emitter and read by the assertions, so it always holds the parent of
     * the emitter built last.
     */
    private static FrameLayout parent;

    /**
     * Builds a point emitter at (50, 60) whose particles are pop_splash.png views added to a new
     * FrameLayout. duration is the emitter's life in seconds and perSecond its rate. maximumActive
     * caps the particles alive at once and maximumTotal caps all it ever emits. Each particle
     * lasts 0.35 s with speed 0 and scale 100 by 100 with factor 1.03, which the position check
     * below relies on.
     */
    private static EmitterNode emitter(float duration, float perSecond, int maximumActive, int maximumTotal) {
        parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        ThemeManager.getInstance().setTheme("universal");
        HashMap<String, Object> particle = new HashMap<String, Object>();
        particle.put("image", "pop_splash.png");
        particle.put("identifier", "POP");
        particle.put("duration", 0.35f);
        particle.put("speed", 0f);
        particle.put("scaleX", 100f);
        particle.put("scaleY", 100f);
        particle.put("targetAlphaMult", 0f);
        particle.put("scaleFactor", 1.03f);
        particle.put("parentview", parent);
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("objectProperties", particle);
        settings.put("duration", duration);
        settings.put("numberOfObjectsToEmitPerSecond", perSecond);
        settings.put("maximumNumberOfObjectsActive", maximumActive);
        settings.put("maximumNumberOfObjectsToEmit", maximumTotal);
        settings.put("diameter", 128f);
        settings.put("position", new PointF(50, 60));
        settings.put("type", EmitterNode.EmitterType.ET_POINT);
        EmitterNode emitter = new EmitterNodeImageViewImpl(parent.getContext());
        emitter.initialise(settings);
        return emitter;
    }

    /**
     * Each step passes 0.05 s as elapsed time and 1.5 as the second argument, so 20 steps make one
     * second.
     */
    private static void run(EmitterNode emitter, int steps) {
        for (int i = 0; i < steps; i++) {
            emitter.update(0.05, 1.5);
        }
    }

    @Test
    public void anEmitterEmitsAtItsRateWithinItsLimitsAndRemovesItselfWhenDone() {
        Scenegraph.releaseInstance();
        // A rate of 1000 per second would owe 50 particles after one 0.05 s step, but the caps of
        // one active and one total allow a single splash.
        EmitterNode pop = emitter(2.0f, 1000f, 1, 1);
        run(pop, 1);
        assertEquals("one splash at once", 1, parent.getChildCount());
        // The splash's left edge is expected at 50 - 100 × 1.03 = -53, give or take 1 pixel.
        assertEquals(50 - 100 * 1.03f, parent.getChildAt(0).getLeft(), 1);
        // Eight steps in all make 0.4 s, past the particle's 0.35 s life.
        run(pop, 7);
        assertEquals("gone after its 0.35 s", 0, parent.getChildCount());
        // 48 steps make 2.4 s, past the 2 s emitter duration, and the total cap of one allows no
        // further splash.
        run(pop, 40);
        assertEquals("no second one", 0, parent.getChildCount());
        // The emitter was never added to the Scenegraph, yet it queues itself there for removal
        // once done.
        assertEquals("done, it removes itself", Integer.valueOf(1), Scenegraph.getInstance().numberOfNodesToBeRemovedFromScene());

        // 0.2 per second means one particle every 5 s, that is every 100 steps: none after 99
        // steps, one after 101.
        EmitterNode highlight = emitter(Float.MAX_VALUE, 0.2f, 1, 1000);
        run(highlight, 99);
        assertEquals("every five seconds", 0, parent.getChildCount());
        run(highlight, 2);
        assertEquals(1, parent.getChildCount());
        HashMap<String, Object> stop = new HashMap<String, Object>();
        stop.put("duration", 0.f);
        // A message with duration 0 ends the emitter at once instead of letting it run out its
        // time.
        highlight.processMessage(stop);
        // Two are queued, because no Scenegraph update has run since the finished pop was queued.
        assertEquals("a zero duration stops and removes it", Integer.valueOf(2), Scenegraph.getInstance().numberOfNodesToBeRemovedFromScene());
        // Removal is carried out on the Scenegraph's update, and it also takes the highlight's
        // live particle view off the parent.
        Scenegraph.getInstance().update(0.05, 1.5);
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void aMessageForOneTypeOfNodeReachesOnlyThatType() {
        Scenegraph.releaseInstance();
        EmitterNode highlight = emitter(Float.MAX_VALUE, 0.2f, 1, 1000);
        Scenegraph.getInstance().addNode(highlight);
        // An update follows each step because the scene's removals are carried out there, so
        // counts are read only after one.
        Scenegraph.getInstance().update(0.05, 1.5);
        HashMap<String, Object> stop = new HashMap<String, Object>();
        stop.put("duration", 0.f);
        // Sent only to BadgeNodeImageViewImpl nodes, so the emitter must ignore it and still be
        // counted afterwards.
        Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeImageViewImpl.class, stop);
        Scenegraph.getInstance().update(0.05, 1.5);
        assertEquals(Integer.valueOf(1), Scenegraph.getInstance().numberOfNodesInSceneOfType(EmitterNodeImageViewImpl.class));
        Scenegraph.getInstance().sendMessageToNodesOfType(EmitterNodeImageViewImpl.class, stop);
        Scenegraph.getInstance().update(0.05, 1.5);
        assertEquals(Integer.valueOf(0), Scenegraph.getInstance().numberOfNodesInSceneOfType(EmitterNodeImageViewImpl.class));
    }

    @Test
    public void aStateMachineShutsDownWithOrWithoutACurrentState() {
        // Records enter and exit in order. The anonymous State captures it, so it is never
        // reassigned.
        List<String> calls = new ArrayList<String>();
        State state = new State() {
            public void enter() { calls.add("enter"); }
            public void exit() { calls.add("exit"); }
            public void parseProperties(HashMap<String, Object> properties) { }
            public String update(double elapsedTime, double scaledTime) { return null; }
        };
        StateMachine machine = new StateMachine();
        // Shutting down with no states added must neither fail nor call anything.
        machine.shutdown();
        machine.addState(state, "floating");
        machine.setState("floating");
        machine.shutdown();
        // A second shutdown must not call exit again, so the list ends with a single exit.
        machine.shutdown();
        assertEquals(List.of("enter", "exit"), calls);
    }

    @Test
    public void theOpenGLBackgroundReachesABrighterTarget() {
        // The delegate's methods do nothing, so only the view's own background fade is exercised.
        OpenGLView view = new OpenGLView(Robolectric.buildActivity(Activity.class).setup().get(), new OpenGLViewDelegate() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
            public void doUIUpdate() { }
            public void doUIDraw() { }
            public void openGLViewDrawInRect(OpenGLView view, Rect rect) { }
        }) { };
        // The target is black at alpha 128.
        view.setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
        // The fade is stepped with updateWithTimestep(0, 0.03) until the view reports no change.
        // The 1000-frame cap turns a fade that never settles into a failed assert instead of an
        // endless loop.
        for (int frame = 0; frame < 1000 && view.hasBackgroundColourChanged(); frame++) {
            view.updateWithTimestep(0, 0.03);
        }
        assertFalse(view.hasBackgroundColourChanged());
    }
}
