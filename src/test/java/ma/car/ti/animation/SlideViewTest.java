/*
 * Robolectric tests of the slide view: pages of a fixed width sit in a padded row inside a
 * fixed-width scroller, and swipes move one page at a time while firing script events. setUp
 * builds a 360 px view with 280 px pages and records the started, page-changed and ended events.
 * addPage lays the view out after each page, so paddings and positions hold real values. The last
 * test checks the example proxy's layouts and its creation log.
 */
package ma.car.ti.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import com.talvivel.module.ExampleProxy;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SlideViewTest {

    private SlideAnimationView view;
    private LinearLayout pages;
    private final Host.Fn started = new Host.Fn(), changed = new Host.Fn(), ended = new Host.Fn();

    @Before
    public void setUp() {
        Robolectric.setupActivity(CarmaActivity.class);
        KrollDict options = new KrollDict();
        options.put("width", "360px");
        options.put("pageWidth", 280);
        options.put("zoomAnim", false);
        view = new CarmaAnimationsModule().createSlideView(options);
        view.getProxy().addEventListener("slide.animation.started", started);
        view.getProxy().addEventListener("touchMoveEnd", changed);
        view.getProxy().addEventListener("slide.animation.end", ended);
        pages = (LinearLayout) ((ViewGroup) view.getNativeView()).getChildAt(0);
    }

    /** Adds a page as a script would and lays the view out as the host would. */
    private void addPage() {
        TiUIView page = new ExampleProxy().getOrCreateView();
        view.add(page);
        // Each page is sized 280 by 100 directly, matching pageWidth, so layout places it without
        // measuring its content.
        page.getNativeView().setLayoutParams(new LinearLayout.LayoutParams(280, 100));
        View scroll = view.getNativeView();
        // Measuring at exactly 360 by 100 and laying out again after every add gives real child
        // positions; without it getLeft stays 0.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 360, 100);
    }

    private void swipe(float fromX, float toX, int endAction) {
        // One gesture: a down, a move to the midpoint 10 ms later, then the end action 10 ms after
        // that, all at y 50; a swipe from 200 to 100 passes through 150.
        long t = SystemClock.uptimeMillis();
        View scroll = view.getNativeView();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, endAction, toX, 50, 0));
    }

    private int lastPage() {
        // Reads currentPage from the newest touchMoveEnd call; with no call yet, get(-1) throws.
        return (Integer) changed.calls.get(changed.calls.size() - 1).get("currentPage");
    }

    @Test
    public void swipesSnapOnePageAndFireEvents() {
        for (int i = 0; i < 3; i++) {
            addPage();
        }
        // Each side gets (360 - 280) / 2 = 40, which centres a 280 px page in the 360 px view.
        assertEquals(40, pages.getPaddingLeft());
        assertEquals(40, pages.getPaddingRight());
        // The second page starts after the 40 px padding and one 280 px page: 40 + 280 = 320.
        assertEquals(320, pages.getChildAt(1).getLeft());

        swipe(200, 100, MotionEvent.ACTION_UP);
        assertEquals(1, started.calls.size());
        assertEquals(1, lastPage());
        assertEquals(1, ended.calls.size());
        swipe(200, 100, MotionEvent.ACTION_UP);
        assertEquals(2, lastPage());
        // A 200 px move to the right still goes back only one page, from 2 to 1; each of the three
        // swipes fired one end event.
        swipe(100, 300, MotionEvent.ACTION_UP);
        assertEquals(1, lastPage());
        assertEquals(3, ended.calls.size());
    }

    @Test
    public void smallMovesCancelAndEndsStayOnThePage() {
        addPage();
        addPage();
        // A half-pixel move, a cancelled drag and a right swipe on the first page all end without
        // a page-changed event, yet each fires end.
        swipe(200, 199.5f, MotionEvent.ACTION_UP);
        swipe(200, 100, MotionEvent.ACTION_CANCEL);
        swipe(100, 300, MotionEvent.ACTION_UP);
        assertTrue(changed.calls.isEmpty());
        assertEquals(3, ended.calls.size());
        // With two pages the first left swipe reaches page 1; the second has nowhere to go and
        // fires no second change.
        swipe(300, 100, MotionEvent.ACTION_UP);
        swipe(300, 100, MotionEvent.ACTION_UP);
        assertEquals(1, changed.calls.size());
        assertEquals(1, lastPage());
    }

    @Test
    public void propertiesChangeAfterwardsAndTheProxyBuildsViews() {
        addPage();
        // A new pageWidth takes effect on the next add: the left padding stays 40 while the right
        // becomes (360 - 200) / 2 = 80.
        view.getProxy().setProperty("pageWidth", "200px");
        addPage();
        assertEquals(40, pages.getPaddingLeft());
        assertEquals(80, pages.getPaddingRight());
        view.getProxy().setProperty("width", "200px");
        addPage();
        // With width equal to pageWidth, (200 - 200) / 2 leaves no right padding.
        assertEquals(0, pages.getPaddingRight());
        // A slide view created without width or page width takes pages, with no padding.
        TiUIView bare = new SlideViewProxy().getOrCreateView();
        assertTrue(bare instanceof SlideAnimationView);
        bare.add(new ExampleProxy().getOrCreateView());
        ViewGroup barePages = (ViewGroup) ((ViewGroup) bare.getNativeView()).getChildAt(0);
        assertEquals(1, barePages.getChildCount());
        assertEquals(0, barePages.getPaddingLeft());
    }

    @Test
    public void exampleViewFillsItsParentInTheGivenLayout() {
        // Each pair maps a script layout name to the arrangement expected; "grid" has none of its
        // own and ends up DEFAULT.
        String[][] cases = { { "horizontal", "HORIZONTAL" }, { "vertical", "VERTICAL" }, { "grid", "DEFAULT" } };
        for (String[] layout : cases) {
            ExampleProxy proxy = new ExampleProxy();
            KrollDict options = new KrollDict();
            options.put("layout", layout[0]);
            options.put("message", "hello " + layout[0]);
            proxy.handleCreationDict(options);
            TiUIView example = proxy.getOrCreateView();
            assertSame(TiCompositeLayout.LayoutArrangement.valueOf(layout[1]),
                    ((TiCompositeLayout) example.getNativeView()).getLayoutArrangement());
            assertTrue(example.getLayoutParams().autoFillsWidth && example.getLayoutParams().autoFillsHeight);
        }
        // Index 2 is the third creation, the grid case, because the cases run in order.
        assertEquals("example created with message: hello grid",
                ShadowLog.getLogsForTag("ExampleProxy").get(2).msg);
    }
}
