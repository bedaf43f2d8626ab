/*
 * Exercises assorted helpers: Spring context bootstrapping and log4j setup, per-thread log
 * capture, Freemarker merging, a Beanshell condition evaluator, parameter checks and conversions,
 * collection, reflection and tokenizer utilities, an Integer property editor, and exception
 * classes without stack traces. Several tests change state that lives beyond one test, such as the
 * log4j root logger and a static run counter, and they either restore it or measure only the
 * change they caused.
 */
package it.galrivex.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galrivex.commons.exceptions.LightweightException;
import it.galrivex.commons.exceptions.LightweightRuntimeException;
import it.galrivex.commons.exceptions.ParameterizedErrorCodedRuntimeException;
import it.galrivex.commons.templates.FreemarkerTemplatingService;
import it.galrivex.commons.templates.TemplateProcessor;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.junit.Test;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;

public class UtilitiesTest {

    /** The Runnable bean "main" of src/test/resources/main-applicationContext.xml. */
    public static class CountingMain implements Runnable {
        /**
         * Static, so it keeps counting across every context that creates a CountingMain; callers
         * compare against a value they read first.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        public void run() {
            RUNS.incrementAndGet();
        }
    }

    @Test
    public void springMainRunsTheMainBeanOfTheContext() {
        String context = "src/test/resources/main-applicationContext.xml";
        // The first argument wins and any others are ignored; with no arguments the given default
        // is returned.
        assertEquals(context, SpringMainUtils.getConfigLocation(new String[] {context, "ignored"}, "default.xml"));
        assertEquals("default.xml", SpringMainUtils.getConfigLocation(new String[0], "default.xml"));
        int runs = CountingMain.RUNS.get();
        SpringMainUtils.main(new String[] {context});
        SpringMainUtils.configureAndRun(context, "main", Runnable.class);
        // main and configureAndRun each start the context and run its "main" bean once, which
        // gives exactly two more runs than before.
        assertEquals(runs + 2, CountingMain.RUNS.get());
    }

    @Test
    public void loggingTakesTheFirstLocationThatExists() {
        // Locations are comma-separated and tried in order; the missing first one is skipped, so
        // the test file's configuration is loaded and its "test" appender appears on the root
        // logger.
        SpringMainUtils.configureLogging("missing.properties,src/test/resources/test-log4j.properties,cfg/log4j.properties");
        assertTrue(Logger.getRootLogger().getAppender("test") != null);
        SpringMainUtils.configureLogging("missing.properties");
        assertEquals(2, Collections.list(Logger.getRootLogger().getAllAppenders()).size()); // basic configuration added its own
        // Loads the project's own configuration again, so that later tests do not log through the
        // test settings.
        SpringMainUtils.configureLogging("cfg/log4j.properties");
    }

    @Test
    public void logOfARunnableIsCapturedForItsThreadOnly() throws Exception {
        final Logger log = Logger.getLogger("captured");
        // The runnable logs one line, waits for a second thread to log, and then throws. The
        // exception does not reach the caller; it shows up in the captured text as an error line.
        String captured = LogUtils.executeAndReturnLog(new Runnable() {
            public void run() {
                log.warn("dentro");
                Thread other = new Thread() {
                    public void run() {
                        log.warn("altro thread");
                    }
                };
                other.start();
                try {
                    // Joining makes sure the other thread's message is logged while capture is
                    // still active, so its absence proves filtering by thread and not just timing.
                    other.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                throw new IllegalStateException("rotto");
            }
        });
        assertTrue(captured, captured.contains("dentro"));
        assertTrue(captured, captured.contains("error while executing operation"));
        assertFalse(captured, captured.contains("altro thread"));
        log.warn("dopo");
        StringWriter writer = new StringWriter();
        // The appender set up here writes only this thread's logging to the writer until it is
        // disposed; the message logged after disposal must not show up.
        Appender appender = LogUtils.setupWriterAppenderForCurrentThread(writer, log);
        log.warn("con appender");
        LogUtils.disposeWriterAppenderForCurrentThread(appender, log);
        log.warn("senza appender");
        assertTrue(writer.toString().contains("con appender") && !writer.toString().contains("senza appender"));
    }

    @Test
    public void templatesMergeByNameAndByCode() throws Exception {
        Configuration configuration = new Configuration();
        // Templates come from an in-memory loader, so "saluto" is resolved by name without any
        // file.
        StringTemplateLoader loader = new StringTemplateLoader();
        loader.putTemplate("saluto", "ciao ${nome}");
        configuration.setTemplateLoader(loader);
        FreemarkerTemplatingService service = new FreemarkerTemplatingService();
        service.setFreemarkerConfiguration(configuration);
        Map<String, Object> model = Collections.<String, Object>singletonMap("nome", "Mario");
        assertEquals("ciao Mario", service.mergeTemplate("saluto", model));
        assertEquals("ciao Mario", service.getPage("saluto", model));
        // mergeTemplateCode treats its first argument as the template text itself, not as a name.
        assertEquals("MARIO", service.mergeTemplateCode("${nome?upper_case}", model));
        try {
            // A missing variable makes Freemarker fail, and the service reports this as a
            // RuntimeException with its own message.
            service.mergeTemplateCode("${mancante}", model);
            fail("a broken template merged");
        } catch (RuntimeException e) {
            assertEquals("exception while merging template through freemarker templating engine", e.getMessage());
        }

        // An empty anonymous subclass is enough to reach the merge helpers, which are invoked
        // through reflection below.
        TemplateProcessor processor = new TemplateProcessor() {
        };
        // A null text comes back as null.
        assertNull(merge(processor, null, model));
        // Each array element is merged separately; text with no placeholders is returned
        // unchanged.
        assertArrayEquals(new String[] {"Mario@shop.it", "x"}, mergeAll(processor, new String[] {"${nome}@shop.it", "x"}, model));
    }

    /**
     * Looks up the declared merge(String, Map) on TemplateProcessor and makes it accessible before
     * invoking it on the given instance.
     */
    private static String merge(TemplateProcessor processor, String text, Map<String, Object> model) throws Exception {
        java.lang.reflect.Method merge = TemplateProcessor.class.getDeclaredMethod("merge", String.class, Map.class);
        merge.setAccessible(true);
        return (String) merge.invoke(processor, text, model);
    }

    private static String[] mergeAll(TemplateProcessor processor, String[] texts, Map<String, Object> model) throws Exception {
        java.lang.reflect.Method merge = TemplateProcessor.class.getDeclaredMethod("merge", String[].class, Map.class);
        merge.setAccessible(true);
        return (String[]) merge.invoke(processor, texts, model);
    }

    @Test
    public void beanshellConditionMustBeBoolean() {
        BeanshellConditionEvaluator evaluator = new BeanshellConditionEvaluator();
        // "X + 1" evaluates to a number, and the evaluator is expected to fail with a
        // RuntimeException caused by a ClassCastException instead of treating the number as true
        // or false.
        evaluator.setCondition("X + 1");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("X", 1);
        try {
            evaluator.isConditionTrue(model);
            fail("a number was taken as a condition");
        } catch (RuntimeException e) {
            assertEquals(ClassCastException.class, e.getCause().getClass());
        }
        evaluator.setCondition("X > 0");
        assertTrue(evaluator.isConditionTrue(model));
    }

    @Test
    public void paramChecksAndConversions() {
        try {
            // Arguments alternate value, name, and the last one names the method. Here "a" and "c"
            // are null, so the message lists them joined with "and": "a and c can't be null in
            // metodo".
            ParamUtils.assertNotNull(null, "a", "x", "b", null, "c", "metodo");
            fail("nulls accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("a and c can't be null in metodo", e.getMessage());
        }
        try {
            // The array form pairs the values with the names by position; only the second value is
            // null, so only "due" is named.
            ParamUtils.assertNotNull(new Object[] {1, null}, new String[] {"uno", "due"}, "m");
            fail("nulls accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("due can't be null in m", e.getMessage());
        }
        ParamUtils.assertNotNull("a", "a", "b", "b", "m");
        // A blank string counts as empty, and both 0 and null count as undefined for an Integer.
        assertTrue(ParamUtils.isEmpty("  ") && ParamUtils.isUndefined(0) && ParamUtils.isUndefined((Integer) null));
        assertEquals("", ParamUtils.checkString(null));
        // isTrue falls back to its default when given null; getBooleanValue treats null as false;
        // two nulls are equal.
        assertTrue(ParamUtils.isTrue(null, true) && !ParamUtils.getBooleanValue(null) && ParamUtils.areEquals(null, null));
        assertNull(ParamUtils.parseNullableLong(""));
        assertEquals(Long.valueOf(7), ParamUtils.parseNullableLong("7"));
        // Nulls are dropped and the order of the remaining values is kept.
        assertArrayEquals(new Object[] {1, 3}, ParamUtils.getNonNullParametersArray(1, null, 3));
    }

    @Test
    public void collectionsClassesAndTokens() {
        // Only Integer elements are kept, in encounter order; the next line shows that no match
        // gives null instead of an empty set.
        assertEquals(new LinkedHashSet<Integer>(Arrays.asList(1, 2)), CollectionUtils.getCollectionElementsByType(Arrays.<Object>asList(1, "a", 2), Integer.class));
        assertNull(CollectionUtils.getCollectionElementsByType(Arrays.<Object>asList("a"), Integer.class));
        assertEquals(Arrays.asList(1, 2), CollectionUtils.getSumList(Arrays.asList(1), Arrays.asList(2)));
        // A null list is treated as empty when concatenating.
        assertEquals(Arrays.asList(2), CollectionUtils.getSumList(null, Arrays.asList(2)));
        assertEquals(new LinkedHashSet<Integer>(Arrays.asList(1, 2)), CollectionUtils.getUnionSet(Collections.singleton(1), new LinkedHashSet<Integer>(Arrays.asList(1, 2))));

        // Finds the public static Timestamp.valueOf(String); a name that does not exist gives null
        // instead of an exception.
        assertEquals("valueOf", ClassUtils.getStaticMethodInHierarchy(java.sql.Timestamp.class, "valueOf", new Class[] {String.class}).getName());
        assertNull(ClassUtils.getStaticMethodInHierarchy(java.sql.Timestamp.class, "missing", new Class[0]));

        // Tokens are separated by ';'. nextTokenSubstring(1, 1) cuts one character from each end
        // of "[c]", and after the trailing separator nextToken returns null.
        SimpleTokenizer tokenizer = new SimpleTokenizer("a;bb;[c];", ';');
        assertEquals("a", tokenizer.nextToken());
        assertEquals("bb", tokenizer.nextToken());
        assertEquals("c", tokenizer.nextTokenSubstring(1, 1));
        assertNull(tokenizer.nextToken());

        IntegerEditor editor = new IntegerEditor();
        editor.setAsText("42");
        assertEquals(42, editor.getValue());
        // An empty text sets the value to null, not 0.
        editor.setAsText("");
        assertNull(editor.getValue());
    }

    @Test
    public void lightweightExceptionsHaveNoStackTraceAndCodedOnesCarryTheirCode() {
        // Both lightweight exception types come with an empty stack trace.
        assertEquals(0, new LightweightException("x").getStackTrace().length);
        assertEquals(0, new LightweightRuntimeException(new IllegalStateException()).getStackTrace().length);
        ParameterizedErrorCodedRuntimeException coded = new ParameterizedErrorCodedRuntimeException("msg", "ERR_1", new Object[] {"JEN"});
        assertEquals("ERR_1", coded.getErrorCode());
        assertArrayEquals(new Object[] {"JEN"}, coded.getParameterValues());
        assertEquals("msg", coded.getMessage());
    }
}
