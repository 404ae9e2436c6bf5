/*
 * Builds and holds the per-client objects the rest of the client shares: a key binding manager,
 * service client, UI update queue, focus handler, a repaint manager wired to that same queue,
 * resource store, input router, style cache and, when possible, a text input handler. Apart from
 * plain accessors it keeps a bounded cache of converted images and a table of named ActiveTabSet
 * instances created on demand.
 */
package com.obnonor.client;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.stylesheet.StyleCache;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;

import unnamed.ActiveTabSet;
import unnamed.ColorUtil;
import unnamed.FocusHandler;
import unnamed.InputEventRouter;
import unnamed.KeyBindingManager;
import unnamed.MessageDialog;
import unnamed.RepaintManager;
import unnamed.ResourceStore;
import unnamed.ServiceClient;
import unnamed.TextInputMethodHandler;

/**
 * Allows easy access to related java objects and keeps track of the application
 * context
 * 
 */

public class ClientContext {

  private InputEventRouter eventRouter;
  private KeyBindingManager documentManager;
  private FocusHandler panelHost;
  private ServiceClient serviceClient;
  private Hashtable namedCaches = new Hashtable();
  private RepaintManager viewController;
  private ResourceStore resourceStore;
  private UiUpdateQueue updateQueue;
  private ClientSession session;
  /**
   * Starts at Integer.MAX_VALUE until setPendingLimit changes it.
   */
  private int pendingLimit = Integer.MAX_VALUE;
  private boolean ready = true;
  private MessageDialog styleEngine;
  private TextInputMethodHandler appletBridge;
  private Hashtable imageCache = new Hashtable();
  private StyleCache styleSheets;

  /**
   * The update queue must exist before the RepaintManager, which receives it; constructing the
   * queue may start its worker thread.
   */
  public ClientContext(Component parent, ClientSession session) {
    this.session = session;
    this.documentManager = new KeyBindingManager(this);
    this.serviceClient = new ServiceClient(this, session);
    this.updateQueue = new UiUpdateQueue();
    // Any parent that is not a ClientPanel is passed to FocusHandler.create as null.
    this.panelHost = FocusHandler.create(parent instanceof ClientPanel ? (ClientPanel)parent : null);
    this.viewController = new RepaintManager(parent, updateQueue);
    this.resourceStore = new ResourceStore();
    this.eventRouter = new InputEventRouter(this);
    this.styleSheets = new StyleCache(session);
    // With no parent, or when PlatformInfo.isJvm11() holds, no handler is made: getAppletBridge
    // returns null and syncAppletBridge does nothing.
    if (parent != null && !PlatformInfo.isJvm11()) {
      this.appletBridge = new TextInputMethodHandler(parent);
    }
  }

  /**
   * Keyed by the source image; failed conversions returning null are not cached and are retried on
   * every call.
   */
  public Image getOrConvertImage(Image key) {
    Image imageOut = (Image)imageCache.get(key);
    if (imageOut == null) {
      imageOut = ColorUtil.convertImage(key);
      if (imageOut != null) {
        // Cleared only when more than 100 entries exist, so it peaks at 101: at 100 entries the
        // new image makes 101, and the next miss clears it down to 1.
        if (imageCache.size() > 100) {
          imageCache.clear();
        }
        imageCache.put(key, imageOut);
      }
    }
    return imageOut;
  }

  public void syncAppletBridge() {
    if (appletBridge != null) {
      appletBridge.detach();
    }
  }

  public KeyBindingManager getDocumentManager() {
    return this.documentManager;
  }

  public MessageDialog getStyleEngine() {
    return this.styleEngine;
  }

  public void setStyleEngine(MessageDialog engine) {
    this.styleEngine = engine;
  }

  public int getPendingLimit() {
    return pendingLimit;
  }

  public void setPendingLimit(int pendingLimit) {
    this.pendingLimit = pendingLimit;
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public ClientSession getSession() {
    return this.session;
  }

  public InputEventRouter getEventRouter() {
    return this.eventRouter;
  }

  public FocusHandler getPanelHost() {
    return panelHost;
  }

  public ServiceClient getServiceClient() {
    return serviceClient;
  }

  public RepaintManager getViewController() {
    return this.viewController;
  }

  public ResourceStore getResourceStore() {
    return this.resourceStore;
  }

  public UiUpdateQueue getUpdateQueue() {
    return this.updateQueue;
  }

  public TextInputMethodHandler getAppletBridge() {
    return this.appletBridge;
  }

  public ActiveTabSet getOrCreateNamedCache(String id) {
    // Checking and inserting under one lock ensures concurrent callers asking for the same id get
    // the same instance.
    synchronized (namedCaches) {
      ActiveTabSet semCache = (ActiveTabSet)namedCaches.get(id);
      if (semCache == null) {
        semCache = new ActiveTabSet();
        namedCaches.put(id, semCache);
      }
      return semCache;
    }
  }

  public void removeNamedCache(String id) {
    namedCaches.remove(id);
  }

  public StyleCache getStyleSheets() {
    return this.styleSheets;
  }

}
