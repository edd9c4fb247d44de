/*
 * Drives the library's public calls from an Activity and prints each result to standard output
 * through show. onCreate registers both listeners, then calls setup, then repeats setup and passes
 * bad input to show how each is handled, then runs a code-block test, tracks events, sets
 * attributes and reads values back, and removes the processed listener last. onResume then calls
 * the title's setter through ObjectInvoker and prints the text the title ends up with. The title
 * field is the only state the two lifecycle methods share, so onResume relies on onCreate having
 * made it.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeType;
import com.apptimize.ObjectInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * An example app's screen: starts the library, then makes each public call and prints what it returned.
 */
public class ExampleActivity extends Activity
{
    /**
     * Created in onCreate and written again in onResume, which Android's lifecycle order runs
     * after onCreate.
     */
    private TextView title;

    private static void show(String call, Object result)
    {
        // The result is joined by string concatenation, so a null prints as null and a
        // StringBuilder prints its current text.
        System.out.println(call + " -> " + result);
    }

    /** A code-block test; public, as the library calls its variation methods by reflection. */
    public static class CheckoutTest extends ApptimizeTest
    {
        /**
         * Each method the library runs appends its own name, so after a run this holds the name of
         * the method that ran; onCreate makes a fresh instance for each runTest so the two results
         * don't mix.
         */
        final StringBuilder ran = new StringBuilder();

        @Override
        public void baseline()
        {
            ran.append("baseline");
        }

        public void variation1()
        {
            ran.append("variation1");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title = new TextView(this);
        title.setText("Welcome");
        setContentView(title);

        // Set before setup on purpose: Apptimize keeps the listener in a static field that start
        // reads when it builds the core, and the queued call to the running core is skipped while
        // no core exists yet.
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener()
        {
            @Override
            public void onExperimentRun(String testName, String variantName, boolean firstRun)
            {
                show("onExperimentRun", testName + " / " + variantName + " / " + firstRun);
            }
        });
        Apptimize.OnExperimentsProcessedListener processed = new Apptimize.OnExperimentsProcessedListener()
        {
            @Override
            public void onExperimentsProcessed()
            {
                show("onExperimentsProcessed", "called");
            }
        };
        // Added to the library's static list, which start copies into the new core; the same
        // object is passed to removeOnExperimentsProcessedListener at the end, so the reference is
        // kept in processed.
        Apptimize.addOnExperimentsProcessedListener(processed);

        ApptimizeOptions options = new ApptimizeOptions().setDeviceName("example-device");
        // The first setup stores its context, key, options and properties; later setup calls find
        // the stored context and return early.
        Apptimize.setup(this, "example-app-key", options, new Properties());
        show("setup", "returned");

        // Harmless mistakes the library checks.
        Apptimize.setup(this, "example-app-key", options, new Properties());
        show("setup (second time)", "returned (already set up: warns, keeps the first)");
        Properties unknown = new Properties();
        unknown.setProperty("no_such_property", "1");
        try
        {
            // setup checks the properties before the already-set-up test, so an unknown key can
            // throw here even though the SDK is running; the catch prints the exception instead of
            // letting onCreate fail.
            Apptimize.setup(this, "example-app-key", options, unknown);
            show("setup (unknown property key)", "accepted");
        }
        catch (RuntimeException e)
        {
            show("setup (unknown property key)", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        Apptimize.setProperties(this, unknown);
        show("setProperties (unknown property key)", "returned (checked on the SDK thread: logged, not applied)");
        Apptimize.setAttribute(null, "x");
        show("setAttribute (null name)", "returned (refused with a warning; see the CUSTOM attributes below)");

        CheckoutTest checkout = new CheckoutTest();
        // runTest first waits for the calls queued before it; with no core it calls baseline
        // directly, otherwise the core chooses the method, so ran shows which one ran.
        Apptimize.runTest("Checkout button", checkout);
        show("runTest", checkout.ran);
        checkout = new CheckoutTest();
        // With a method name the core's runNamedTest is used instead of runTest.
        Apptimize.runTest("Checkout button", checkout, "variation1");
        show("runTest (named variation1)", checkout.ran);
        show("ApptimizeVar.value", ApptimizeVar.create("welcome_text", String.class, "Hello").value());

        Apptimize.track("opened_example");
        Apptimize.track("purchase", 9.99);
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("items", 3);
        Apptimize.track("checkout", eventProperties);
        show("track (plain, value, properties)", "returned");

        // These writes are queued on the SDK thread and return at once.
        Apptimize.setAttribute("color", "blue");
        Apptimize.setNumericAttribute("age", 42); // kept as a metric, not among the attributes
        Apptimize.putScopedAttribute(AttributeType.CUSTOM, "plan", "premium");
        // getScopedAttributes waits for the queued writes before reading, so it sees the plan put
        // just above; it returns null when no core is running.
        show("getScopedAttributes(CUSTOM)", Apptimize.getScopedAttributes(AttributeType.CUSTOM));
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("screen", "large");
        Apptimize.putScopedAttributes(AttributeType.DEVICE, device);
        show("getScopedAttributes(DEVICE)", Apptimize.getScopedAttributes(AttributeType.DEVICE));
        // Queued like the puts, so the read on the next line sees the scope after the clear.
        Apptimize.clearScopedAttribute(AttributeType.CUSTOM);
        show("getScopedAttributes(CUSTOM) after clear", Apptimize.getScopedAttributes(AttributeType.CUSTOM));
        show("getDefaultAttributeValue", Apptimize.getDefaultAttributeValue());

        Apptimize.setCustomerUserId("customer-42");
        show("getCustomerUserId", Apptimize.getCustomerUserId());
        show("getInstallId", Apptimize.getInstallId());
        show("getTestInfo", Apptimize.getTestInfo());
        show("getTimedEvents", Apptimize.getTimedEvents());

        // Removal goes through the same object that was added.
        Apptimize.removeOnExperimentsProcessedListener(processed);
        show("removeOnExperimentsProcessedListener", "returned");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The shown title's setter called as rewritten app code calls it: through the library, by the id it gives
        // the setter (0: TextView.setText), so that a visual change made to the title stays applied
        ObjectInvoker.invoke(title, 0, "Welcome back", null, null, null, null, null, null, null);
        // Reads the TextView itself, so this prints whatever text the invoke left on the title.
        show("ObjectInvoker.invoke (setText on the shown title)", title.getText());
    }
}
