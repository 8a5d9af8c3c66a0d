package com.norvavio.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvavio.api.tree.Application;
import com.norvavio.api.tree.ApplicationEvents;
import com.norvavio.api.tree.Document;
import com.norvavio.api.tree.Documents;
import com.norvavio.runtime.utils.EventContainer;
import com.norvavio.runtime.utils.WpsArgs;

import com4j.Com4jObject;
import com4j.EventProxy;
import com4j.GUID;
import com4j.Holder;
import com4j.IID;
import com4j.Variant;
import com4j.Wrapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job, through the stand-in application that stubs/ puts on PATH.
 */
public class JobsTest {
	static final String WPS = "{000209FF-0000-0000-C000-000000000046}";
	static final String ET = "{00024500-0000-0000-C000-000000000046}";
	static final String WPP = "{91493441-5A91-11CF-8700-00AA0060263B}";
	static final GUID APPLICATION = new GUID(Application.class.getAnnotation(IID.class).value());
	static final GUID EVENTS = new GUID(ApplicationEvents.class.getAnnotation(IID.class).value());

	static IKRpcObject start(String clsid) {
		return WpsApiObject.createInstance(clsid, 0, APPLICATION.getLow(), APPLICATION.getHigh());
	}

	static Application application(String clsid) {
		return Wrapper.create(Application.class, start(clsid));
	}

	/** Records what the application's events bring, and cancels closes while cancel is set. */
	static class Listener implements ApplicationEvents {
		final List<String> received = new CopyOnWriteArrayList<>();
		final CountDownLatch changed = new CountDownLatch(1);
		final EventProxy proxy = new EventProxy(ApplicationEvents.class, this);
		volatile boolean cancel;

		@Override
		public void documentChange() {
			received.add("change on " + Thread.currentThread().getName());
			changed.countDown();
		}

		@Override
		public void documentBeforeClose(Document doc, Holder<Boolean> cancel) {
			received.add("close " + doc.name());
			cancel.value = this.cancel;
		}

		@Override
		public void newDocument(Document doc) {
			received.add("new " + doc.name() + " on " + Thread.currentThread().getName());
		}
	}

	private final Listener listener = new Listener();

	@After
	public void unAdvise() {
		EventContainer.unAdvise("/", EVENTS, listener.proxy);
	}

	@Test
	public void startsEachApplication() throws InterruptedException {
		assertEquals("wps", application(WPS).name());
		assertEquals("et", application(ET).name());
		assertEquals("wpp", application(WPP).name());
		assertNull(start("{00000000-0000-0000-0000-000000000001}"));

		WpsArgs args = WpsArgs.ARGS_MAP.get(WpsArgs.App.WPS);
		String path = args.getPath();
		args.setPath("false");
		try {
			assertNull(new KRpcClientImpl(0).getApplication(WpsArgs.App.WPS));
		} finally {
			args.setPath(path);
		}

		// A connect that fails leaves no event loop thread running.
		int loops = eventLoopThreads();
		assertFalse(new KRpcConnectMgr(null).connectToServer("/tmp/" + UUID.randomUUID(), 1000, true));
		for (int i = 0; i < 100 && eventLoopThreads() > loops; i++) {
			Thread.sleep(100);
		}
		assertTrue(eventLoopThreads() <= loops);
	}

	private static int eventLoopThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += thread.getName().startsWith("epollEventLoopGroup") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void callsRemoteMethods() {
		IKRpcObject app = start(WPS);
		assertEquals(true, app.invokeMethod("Visible", new Variant[0]).get());
		app.invokeMethod("Visible", new Variant[] { new Variant(Variant.Type.VT_BOOL, false) });
		assertEquals(false, app.invokeMethod("Visible", new Variant[0]).get());
		try {
			app.invokeMethod("NoSuchMethod", new Variant[0]);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("code = -2147352570, error = unknown name: NoSuchMethod"));
		}
		// A control character is written as a character reference that no XML parser takes.
		try {
			app.invokeMethod("Name", new Variant[] { new Variant(Variant.Type.VT_BSTR, "\u0001") });
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("400 Bad Request"));
		}
		assertEquals("wps", app.invokeMethod("Name", new Variant[0]).get());
	}

	@Test
	public void returnsTypedObjects() {
		Documents documents = application(WPS).documents();
		Document first = documents.add();
		Document second = documents.add();
		assertEquals("Document1", first.name());
		assertEquals(Integer.valueOf(2), documents.count());
		assertEquals("Document2", documents.item(2).name());
		assertEquals("Document2", documents.item(second).name());
		second.close();
		assertEquals(Integer.valueOf(1), documents.count());
	}

	@Test
	public void queriesInterfaces() {
		WpsApiObject app = (WpsApiObject) start(WPP);
		Com4jObject queried = app.queryInterface(APPLICATION);
		assertEquals("wpp", ((Application) queried).name());
		assertEquals("/", queried.getObject().getRpcNodeName());
	}

	@Test
	public void deliversEvents() throws InterruptedException {
		IKRpcObject app = start(WPS);
		Documents documents = Wrapper.create(Application.class, app).documents();
		EventContainer.advise("/", EVENTS, listener.proxy);
		app.rpcClient().registerEvent(app, EVENTS, 9);
		app.rpcClient().registerEvent(app, EVENTS, 6);
		Document doc = documents.add();
		assertEquals("new Document1 on " + Thread.currentThread().getName(), listener.received.get(0));

		listener.cancel = true;
		doc.close();
		assertEquals("close Document1", listener.received.get(1));
		assertEquals(Integer.valueOf(1), documents.count());

		app.rpcClient().unRegisterEvent(app, EVENTS, 9);
		app.rpcClient().unRegisterEvent(app, EVENTS, 6);
		EventContainer.unAdvise("/", EVENTS, listener.proxy);
		documents.add();
		assertEquals(2, listener.received.size());

		// The change is sent once the call has been answered; nothing else is called after it.
		EventContainer.advise("/", EVENTS, listener.proxy);
		app.rpcClient().registerEvent(app, EVENTS, 3);
		doc.close();
		assertTrue(listener.changed.await(10, TimeUnit.SECONDS));
		assertEquals("change on ComThread", listener.received.get(2));
	}

	@Test
	public void speaksPlainHttp() {
		WpsArgs args = WpsArgs.ARGS_MAP.get(WpsArgs.App.ET);
		args.setCrypted(false);
		IKRpcObject app;
		try {
			app = start(ET);
		} finally {
			args.setCrypted(true);
		}
		EventContainer.advise("/", EVENTS, listener.proxy);
		app.rpcClient().registerEvent(app, EVENTS, 9);
		assertEquals("Book1", Wrapper.create(Application.class, app).documents().add().name());
		assertEquals("new Book1 on " + Thread.currentThread().getName(), listener.received.get(0));
	}

	@Test
	public void startsHiddenOrVisible() {
		WpsArgs args = WpsArgs.ARGS_MAP.get(WpsArgs.App.WPP);
		args.setVisible(false);
		try {
			assertEquals(false, application(WPP).visible());
		} finally {
			args.setVisible(true);
		}
		assertEquals(true, application(WPP).visible());
	}

	@Test
	public void registersObjects() {
		KRpcClientImpl client = new KRpcClientImpl(0);
		WpsApiObject first = new WpsApiObject();
		WpsApiObject second = new WpsApiObject();
		client.registerObject("/Documents/1", APPLICATION, first);
		client.registerObject("/Documents/1", APPLICATION, second);
		assertSame(second, client.findObject("/Documents/1"));
		assertNotSame(first, client.findObject("/Documents/1"));
		assertNull(client.findObject("/Documents/2"));
	}
}
