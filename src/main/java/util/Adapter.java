/*
 * A multi-role callback object that implements many listener, provider and bridge interfaces. Each
 * method casts target to the one type it needs, so only the methods that match how an instance was
 * built can run without a ClassCastException. kind selects the branch in the menu, success and
 * toString methods, and decides which object the int constructor creates. The other methods depend
 * only on target's type, such as a completer, menu presenter, Reed-Solomon decoder, depth-sorted
 * node set or web view factory.
 */
package util;

import common.FieldDecoder;

import tasks.RpcTaskSource;
import tasks.SuccessListener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.autofill.AutofillManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import motion.Item;
import motion.Provider;
import motion.Smoother;

import remote.Supplier;

import com.alipay.sdk.app.AuthTask;

import layout.DepthComparator;
import layout.DepthSortedSet;
import layout.Node;

import futures.Completer;

import kotlin.coroutines.Continuation;

import clients.ClientSettings;

import actionbar.ActionBarDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;

import menus.MenuBuilder;
import menus.MenuCallback;
import menus.SubMenuBuilder;

import reedsolomon.ReedSolomonDecoder;

import reflection.ReflectionUtil;

import time.Durations;

import widget.MenuPresenter;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import readers.Reader;

public final class Adapter
    implements SuccessListener, Provider, runners.TaskRunner, datasource.DataSource, Reader,
        Supplier, MenuCallback, callbacks.Callbacks, results.ResultCallback,
        widget.PresenterCallback, providers.Gateway {

    /**
     * Chooses the branch in onCloseMenu, onSubMenuSelected, onSuccess and toString, and which
     * object the int constructor builds.
     */
    public final int kind;

    /**
     * Not final and of no fixed type; each method assumes whatever type its role needs.
     */
    public Object target;

    public Adapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void runAuth() {
        AuthTask.a((AuthTask)target);
    }

    @Override
    public final Object get() {
        // target must be a Holder whose value is a Context. A new FieldDecoder is built on every
        // call, with a fresh Checker and Parser each given 15.
        Context context = (Context) ((providers.Holder)target).value;
        checks.Checker fieldFilterFactory = new checks.Checker(15);
        parsing.Parser schemaParserFactory = new parsing.Parser(15);
        return new FieldDecoder(context, fieldFilterFactory, schemaParserFactory, 18);
    }

    /**
     * target stays null here until it is assigned later, which is possible because it is not
     * final.
     */
    public Adapter(int kind, boolean unused) {
        this.kind = kind;
    }

    @Override
    public final Object collectData(channels.Request producerScope, Continuation cont) {
        // Wraps the producer scope in a FetchRequest with null and 0, then passes it to the
        // wrapped data source with the same continuation.
        return ((datasource.DataSource) this.target).collectData(
            new fetch.FetchRequest(producerScope, null, 0),
            cont
        );
    }

    /**
     * Only options is kept. kind is fixed at 17 whatever the first argument holds.
     */
    public Adapter(ClientSettings settings, clients.Options options) {
        this.kind = 17;
        this.target = options;
    }

    /**
     * Every wrapper is stored under the single key Preconditions.class. The map therefore ends
     * with one entry holding the last delegate iterated, or stays empty for an empty set.
     */
    public Adapter(Set wrappers) {
        this.kind = 0;
        this.target = new HashMap();
        HashMap hashMap = (HashMap) this.target;
        for (Object element : wrappers) {
            Wrapper wrapper = (Wrapper) element;
            // A null element fails here with NullPointerException before anything is stored.
            wrapper.getClass();

            hashMap.put(Preconditions.class, wrapper.delegate);
        }
    }

    /**
     * Kinds not listed, such as 0, get the map. Kind 5 gives the Smoother that get(int) returns,
     * kind 8 the decoder that decodeInterleaved uses, and kind 10 the set used by addNode,
     * removeNode and toString.
     */
    public Adapter(int kind) {
        this.kind = kind;
        switch (kind) {
        default:
            // The true argument orders iteration by access rather than insertion.
            this.target = new LinkedHashMap(0, 0.75f, true);
            break;
        case 5:
            this.target = new Smoother(0.01f);
            break;
        case 6:
            this.target = new AtomicInteger(0);
            break;
        case 8:
            this.target = new ReedSolomonDecoder(galois.GenericGf.FIELD);
            break;
        case 10:
            this.target = new DepthSortedSet(DepthComparator.INSTANCE);
            break;
        case 21:
            this.target = constants.Constants.EMPTY;
            break;
        case 23:
            this.target = new caching.TimedCache(Durations.CLOCK);
            break;
        }
    }

    @Override
    public final Item get(int n) {
        // The index is ignored; the same Smoother built for kind 5 is returned each time.
        return (Smoother) this.target;
    }

    @Override
    public final void accept(Object requests, Object taskSource) {
        clients.Request request = (clients.Request)requests;
        RpcTaskSource source = (RpcTaskSource)taskSource;
        clients.StatusCallback statusCallback = new clients.StatusCallback(1, source);

        ipc.Proxy proxy = (clients.ServiceProxy) request.q();
        clients.Options options = (clients.Options) this.target;

        // The call parcel is filled in a fixed order: interface token, a StatusCallback tied to
        // the task source, the options kept by the settings constructor, then a null binder. The
        // receiver reads them in that order, and the call is sent with transaction code 2.
        android.os.Parcel data = android.os.Parcel.obtain();
        data.writeInterfaceToken(proxy.descriptor);

        data.writeStrongBinder(statusCallback);
        ipc.Marshaller.writeOptions(data, options);

        data.writeStrongBinder(null);

        proxy.transact(data, 2);
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean all) {
        switch (this.kind) {
        // Kind 19 hands dismissal to the action bar delegate and skips the presenter entirely.
        case 19:
            ((ActionBarDelegate) this.target).dismissPopups(menu);
            break;
        default:
            // Closing a submenu first closes its whole root menu; then the presenter's callback,
            // if one is set, is told.
            if (menu instanceof SubMenuBuilder) {
                ((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
            }
            MenuCallback callback = ((MenuPresenter)target).callback;

            if (callback != null) {
                callback.onCloseMenu(menu, all);
            }
        }
    }

    @Override
    public final String[] getWebViewFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The factory's object is cast to the boundary interface through ReflectionUtil, as
        // getStatics also does.
        return (WebViewProviderBoundaryInterface) ReflectionUtil.castTo(WebViewProviderBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(webView));
    }

    public final void addNode(Node node) {
        // An unattached node only logs a warning and is still added.
        if (!node.isAttached()) {
            Logger.warn("DepthSortedSet.add called on an unattached node");
        }

        ((DepthSortedSet) this.target).add(node);
    }

    @Override
    public final void onSuccess(Object object) {
        switch (this.kind) {
        default:
            Completer completer = (Completer) this.target;
            try {
                // If complete throws, the same completer is failed with that throwable instead of
                // letting it escape.
                completer.complete(object);
            }
            catch (Throwable throwable) {
                completer.completeExceptionally(throwable);
            }
            break;
        case 2:
            // Kind 2 ignores the value. Its target is another Adapter whose target is the
            // RpcTaskSource, and that source is cancelled.
            Void nv = (Void) object;
            RpcTaskSource source = (RpcTaskSource) ((Adapter) this.target).target;
            source.source.trySetCanceled();
        }
    }

    @Override
    public final boolean onSubMenuSelected(MenuBuilder menu) {
        switch (this.kind) {
        default:
            MenuPresenter presenter = (MenuPresenter) this.target;
            boolean close = false;

            // Selecting the presenter's current menu returns false without asking the callback.
            // Otherwise the callback's answer is returned, or false if no callback is set.
            if (menu != presenter.currentMenu) {
                ((SubMenuBuilder) menu).menuItem.getClass();
                presenter.getClass();

                MenuCallback callback = presenter.callback;

                if (callback != null) {
                    close = callback.onSubMenuSelected(menu);
                }
            }

            return close;
        case 19:
            // Kind 19 tells the window callback, when one exists, that menu 108 opened, and always
            // reports the selection as handled.
            Window.Callback windowCallback = ((ActionBarDelegate) this.target).window.getCallback();
            if (windowCallback != null) {
                windowCallback.onMenuOpened(108, menu);
            }
            return true;
        }
    }

    @Override
    public final void onPermissionsResult(Object result) {
        Map grantResults = (Map)result;
        fragments.FragmentManager fragmentManager = (fragments.FragmentManager) this.target;

        // keySet and values come from the same map, so permissions[i] lines up with
        // resultCodes[i]. true becomes PERMISSION_GRANTED and false becomes PERMISSION_DENIED.
        String[] permissions = (String[]) grantResults.keySet().toArray(new String[0]);
        ArrayList results = new ArrayList(grantResults.values());
        int[] resultCodes = new int[results.size()];

        for (int i = 0; i < results.size(); ++i) {
            resultCodes[i] =
                ((Boolean) results.get(i)).booleanValue() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }

        // Results go to the oldest pending request; with none pending, they are dropped after a
        // warning.
        fragments.PermissionRequest lastPermissionsRequest =
            (fragments.PermissionRequest) fragmentManager.pendingPermissionRequests.pollFirst();

        if (lastPermissionsRequest == null) {
            Log.w("FragmentManager", "No permissions were requested for " + this);
            return;
        }

        String fragmentWho = lastPermissionsRequest.fragmentWho;
        fragments.Fragment fragment = fragmentManager.fragmentStore.findActiveFragment(fragmentWho);

        // An unknown fragment only produces a warning; an active one is handed the results.
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + fragmentWho);
            return;
        }
        fragment.onRequestPermissionsResult(lastPermissionsRequest.requestCode, permissions, resultCodes);
    }

    @Override
    public final kotlinx.coroutines.flow.Flow getData() {
        return ((datasource.DataSource) target).getData();
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) ReflectionUtil.castTo(StaticsBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    /**
     * mode 0 uses all dataSize + ecSize bytes. Mode 1 or 2 takes every other byte, starting at
     * offset+0 or offset+1, and halves the ec count. Example: dataSize 4, ecSize 4, mode 2 puts
     * bytes 1, 3, 5, 7 into codewords[0..3] with 2 ec codewords.
     */
    public final int decodeInterleaved(byte[] array, int offset, int dataSize, int ecSize, int mode) throws barcode.FormatException {
        int len = dataSize + ecSize;
        // Interleaved modes hold only half the bytes, so both the array and the ec count are
        // halved.
        int[] codewords = new int[len / (mode == 0 ? 1 : 2)];

        for (int i = 0; i < len; ++i) {
            if (mode == 0 || i % 2 == mode - 1) {
                codewords[i / (mode == 0 ? 1 : 2)] = array[i + offset] & 255;
            }
        }

        int corrections;

        try {
            // A ReedSolomonException becomes a FormatException; otherwise the decoder's count is
            // what this method returns.
            corrections = ((ReedSolomonDecoder) this.target).decode(codewords, ecSize / (mode == 0 ? 1 : 2));
        }
        catch (galois.ReedSolomonException reedSolomonException) {
            throw barcode.FormatException.create();
        }

        // Only data positions are written back, so ec bytes in array keep their old values. In the
        // mode 2 example, corrected codewords 0 and 1 return to offset+1 and offset+3.
        for (int j = 0; j < dataSize; ++j) {
            if (mode != 0 && j % 2 != mode - 1) {
                continue;
            }
            array[j + offset] = (byte) codewords[j / (mode == 0 ? 1 : 2)];
        }

        return corrections;
    }

    public final void respond(String text, boolean confirmed) {
        JsPromptResult jsPromptResult = (JsPromptResult)target;

        // A confirmed prompt returns text to the page; otherwise the prompt is cancelled and text
        // is ignored.
        if (confirmed) {
            jsPromptResult.confirm(text);
            return;
        }

        jsPromptResult.cancel();
    }

    @Override
    public final void onFailure(Throwable throwable) {
        ((Completer)target).completeExceptionally(throwable);
    }

    public final void notifyVisibility(View view, int virtualId, boolean isVisible) {
        // notifyViewVisibilityChanged with a virtual id exists only from API 27, so older devices
        // get no call.
        if (Build.VERSION.SDK_INT < 27) {
            return;
        }

        ((AutofillManager)target).notifyViewVisibilityChanged(view, virtualId, isVisible);
    }

    public final boolean removeNode(Node node) {
        // As in addNode, an unattached node only warns; the set's remove result is returned.
        if (!node.isAttached()) {
            Logger.warn("DepthSortedSet.remove called on an unattached node");
        }

        return ((DepthSortedSet) this.target).remove(node);
    }

    @Override
    public final String toString() {
        switch (this.kind) {
        default:
            return super.toString();
        case 10:
            // Kind 10 prints the node set's contents; other kinds fall back to Object's default.
            return ((DepthSortedSet) this.target).toString();
        }
    }
}
