/*
 * Starts one application by class ID, adds and closes two documents while printing what its events
 * report, then starts two more applications and prints their names. Each application is created as
 * a remote object and wrapped as a typed Application. The listener is advised to the root node's
 * event container, and then each event is registered by its dispatch ID. newDocument (9) and
 * documentBeforeClose (6) are registered before the documents are added; documentChange (3) is
 * registered only before the second close.
 */
package com.norvavio.runtime.example;

import com.norvavio.api.tree.Application;
import com.norvavio.api.tree.ApplicationEvents;
import com.norvavio.api.tree.Document;
import com.norvavio.api.tree.Documents;
import com.norvavio.runtime.IKRpcObject;
import com.norvavio.runtime.WpsApiObject;
import com.norvavio.runtime.utils.EventContainer;

import com4j.EventProxy;
import com4j.GUID;
import com4j.Holder;
import com4j.IID;
import com4j.Wrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the writer, works with its documents and events, then starts the spreadsheet and the
 * presentation applications.
 */
public class Example {
	/**
	 * Interface IDs come from the interfaces' IID annotations; createInstance takes the
	 * application IID as its low and high halves.
	 */
	private static final GUID APPLICATION = new GUID(Application.class.getAnnotation(IID.class).value());
	private static final GUID EVENTS = new GUID(ApplicationEvents.class.getAnnotation(IID.class).value());

	private static Application start(String clsid) {
		IKRpcObject application = WpsApiObject.createInstance(clsid, 0, APPLICATION.getLow(), APPLICATION.getHigh());
		return Wrapper.create(Application.class, application);
	}

	public static void main(String[] args) throws InterruptedException {
		Application writer = start("{000209FF-0000-0000-C000-000000000046}");
		System.out.println("started " + writer.name());
		Documents documents = writer.documents();
		CountDownLatch changed = new CountDownLatch(1);

		ApplicationEvents listener = new ApplicationEvents() {
			@Override
			public void newDocument(Document doc) {
				System.out.println("event: new document " + doc.name());
			}

			@Override
			public void documentBeforeClose(Document doc, Holder<Boolean> cancel) {
				// The close is cancelled only when the document's name ends in 1, so a first
				// document named Document1 stays open and the count stays unchanged.
				cancel.value = doc.name().endsWith("1");
				System.out.println("event: before close of " + doc.name() + (cancel.value ? ", cancelled" : ""));
			}

			@Override
			public void documentChange() {
				System.out.println("event: documents changed, " + documents.count() + " open");
				changed.countDown();
			}
		};
		IKRpcObject node = writer.getObject();
		EventContainer.advise(node.getRpcNodeName(), EVENTS, new EventProxy(ApplicationEvents.class, listener));
		node.rpcClient().registerEvent(node, EVENTS, 9);
		node.rpcClient().registerEvent(node, EVENTS, 6);

		Document first = documents.add();
		Document second = documents.add();
		System.out.println("added " + first.name() + " and " + second.name() + ", " + documents.count() + " open");
		first.close();
		System.out.println("after closing " + first.name() + ": " + documents.count() + " open");

		node.rpcClient().registerEvent(node, EVENTS, 3);
		second.close();
		// Waits up to ten seconds for documentChange and ignores the outcome, so the run goes on
		// even if the event never comes.
		changed.await(10, TimeUnit.SECONDS);

		System.out.println("started " + start("{00024500-0000-0000-C000-000000000046}").name());
		System.out.println("started " + start("{91493441-5A91-11CF-8700-00AA0060263B}").name());
		// The channels' event loops keep the JVM alive; exiting also stops the applications.
		System.exit(0);
	}
}
