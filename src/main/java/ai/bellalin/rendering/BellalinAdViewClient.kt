/*
 * Connects a WebView's page, render-process and navigation callbacks to a listener, and puts a
 * JavaScript bridge into RenderView pages that request a resource whose URL contains "/mraid.js".
 * Two fields hold state across callbacks: loadedUrls records the page URLs that asked for
 * mraid.js, and mraidInjected limits injection to once between two onPageStarted calls.
 * onLoadResource injects on the request itself, and onPageFinished injects for an already recorded
 * page URL if nothing has been injected yet. Both shouldOverrideUrlLoading overloads pass through
 * handleUrl, which blocks the navigation, opens it through UrlHandler, or leaves it to the
 * WebView.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * This client bridges WebView lifecycle and navigation callbacks to a PageEventListener. For
 * RenderView views it also injects the MRAID JavaScript for creatives that load mraid.js
 * themselves.
 */
internal class BellalinAdViewClient(listener: PageEventListener) : WebViewClient() {
	/**
	 * logTag is the class's simple name, and every log call in this client uses it as the tag.
	 */
	companion object {
		val logTag = BellalinAdViewClient::class.java.simpleName
	}

	/**
	 * The listener is held weakly, so this client does not keep it alive. Each callback reaches it
	 * through get()?., so once the listener has been collected its events are dropped without an
	 * error.
	 */
	private val listenerRef: WeakReference<PageEventListener>
	/**
	 * Holds page URLs (the view's own URL, not the resource URL) of RenderView pages that
	 * requested mraid.js, with no duplicates. onPageStarted does not clear it, so a URL stays
	 * recorded across later loads until clearLoadedUrls is called.
	 */
	private val loadedUrls: MutableList<String> = ArrayList()
	/**
	 * Reset to false in onPageStarted and set to true just before either injection path runs. Both
	 * paths check it first, so a page gets the bridge script at most once until the next page
	 * start.
	 */
	private var mraidInjected = false

	/**
	 * Empties the recorded page URLs but leaves mraidInjected unchanged. After this call,
	 * onPageFinished injects for a URL only if onLoadResource records it again.
	 */
	fun clearLoadedUrls() {
		loadedUrls.clear()
	}

	/**
	 * Only a weak reference is stored. Callers must keep their own strong reference to the
	 * listener for as long as they want its events.
	 */
	init {
		listenerRef = WeakReference(listener)
	}

	/**
	 * Called for each resource the page loads. Injection needs four things: a RenderView, a
	 * resource URL that contains "/mraid.js", and a page URL that is neither "about:blank" nor a
	 * "file:" URL. For example, an https ad page that loads a script ending in /mraid.js is
	 * recorded and injected, but the same request from a page loaded from a local file is only
	 * logged.
	 */
	override fun onLoadResource(view: WebView?, url: String?) {
		LogConfig.logger.logWithThrowable(logTag, "onLoadResource url - $url")
		// Only RenderView views are handled. For any other view this only logs and calls through
		// to super.
		if (view is RenderView) {
			// The page's own URL is what gets recorded, because onPageFinished compares against
			// the page URL it receives, not against the resource URL.
			val baseUrl: String? = view.url
			// If either URL is null, nothing is recorded or injected, and the method goes on to
			// super.
			if(url != null && baseUrl != null) {
				// inject mraid bridge client for two piece creatives
				if(url.contains("/mraid.js") &&
						"about:blank" != baseUrl &&
						!baseUrl.startsWith("file:")) {
					// The contains check keeps each page URL in the list only once, however many
					// times mraid.js is requested.
					if(!loadedUrls.contains(baseUrl)) {
						loadedUrls.add(baseUrl)
					}

					// A second request for mraid.js on the same page, or a request for another
					// matching resource, only records the URL. The script has already been
					// injected since the last page start.
					if(!mraidInjected){
						// The flag is set before the script is built and injected, so
						// onPageFinished for this same load sees it and skips its own injection.
						mraidInjected = true
						LogConfig.logger.logWithThrowable(
							logTag,
							"Injecting MRAID javascript for two piece creatives."
						)

						// This script is injected once per page load. It defines window.mraid and
						// window.bellalinMraid, and each one forwards calls to a global sdkController
						// under its own namespace. It never defines sdkController, so that object
						// must already be present in the page. The "\$" escapes keep Kotlin from
						// reading the JavaScript template literals such as `${a}` as Kotlin string
						// templates.
						var s: StringBuilder = StringBuilder("var isObjValid=function(a){return\"undefined\"!=typeof")
						// isObjValid is true only for values that are neither undefined nor null.
						// isFunction and isString are typeof checks used by the listener classes
						// below.
						s.append(" a&&null!=a?!0:!1},isFunction=a=>\"function\"===typeof a,isString=a=>\"string")
						// MRAIDEventListener keeps the callbacks for one event name. add accepts
						// only functions and throws otherwise, and broadcast calls each callback
						// with the argument array, logging errors from a callback instead of
						// letting them stop the others.
						s.append("\"===typeof a;\nclass MRAIDEventListener{constructor(a){this.event=a;this.list")
						s.append("eners=[]}add(a){if(isFunction(a))this.listeners.push(a);else throw`Event lis")
						s.append("tener \${a} is not a function`;}remove(a){this.listeners=this.listeners.filt")
						s.append("er(b=>b!==a)}removeAll(){this.listeners=[]}broadcast(a){this.listeners.forEa")
						s.append("ch(b=>{try{b.apply({},a)}catch(c){console.log(\"broadcast error: \"+c)}})}to")
						s.append("String(){var a=[this.event,\":\"];this.listeners.forEach(b=>{a.push(\"|\",S")
						// EventListenerBase maps event names to MRAIDEventListener objects and
						// creates one the first time a name is used. removeEventListener with no
						// callback removes every callback for that event.
						s.append("tring(b),\"|\")});return a.join(\"\")}}\nclass EventListenerBase{constructor(")
						s.append("){this.listeners=[]}addEventListener(a,b){try{if(\"string\"==typeof a)this.li")
						s.append("steners[a]||(this.listeners[a]=new MRAIDEventListener),this.listeners[a].add(")
						s.append("b);else throw`Event name \${a} is invalid`;}catch(c){console.log(`addEventLi")
						s.append("stener error: \${c}`)}}removeEventListener(a,b){try{let c=this.listeners[a];is")
						s.append("ObjValid(b)?c.remove(b):c.removeAll()}catch(c){console.log(`removeEventListen")
						// broadcastEvent passes on every argument after the event name. For
						// example, broadcastEvent("error", "msg", "resize") calls each "error"
						// callback with ("msg", "resize").
						s.append("er error: \${c}`)}}broadcastEvent(a){try{for(var b=Array(arguments.length),c=1")
						s.append(";c<arguments.length;c++)b[c-\n1]=arguments[c];this.listeners[a]?.broadcast(b)")
						s.append("}catch(d){console.log(`broadcastEvent \${a} error: \${d}`)}}}class MRAIDBase ext")
						// MRAIDBase reports version "2.0", and answers createCalendarEvent with an
						// "error" event instead of a native call.
						s.append("ends EventListenerBase{constructor(){super()}getVersion(){return\"2.0\"}open(a){")
						s.append("}createCalendarEvent(a){this.broadcastEvent(\"error\",\"Method not supported\",\"")
						// Every native call in the MRAID class passes this namespace string as its
						// first argument to sdkController, so the native side can tell these calls
						// apart from the second bridge's calls.
						s.append("createCalendarEvent\")}}const MRAIDBRIDGE_NAMESPACE=\"mraidBridge\";\nclass MR")
						// The defaults are orientation change allowed and forced orientation
						// "none". resizeProps starts as null, and resize checks it.
						s.append("AID extends MRAIDBase{constructor(){super();this.orientationProperties={allo")
						s.append("wOrientationChange:!0,forceOrientation:\"none\",direction:\"right\"};this.resi")
						s.append("zeProps=null}supports(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - bridge: suppor")
						s.append("ts (MRAID)\");if(\"string\"!=typeof a)this.broadcastEvent(\"error\",\"Supports m")
						s.append("ethod expects string parameter\",\"supports\");else return\"false\"!=sdkContro")
						s.append("ller.supports(MRAIDBRIDGE_NAMESPACE,a)}useCustomClose(a){try{sdkController.us")
						s.append("eCustomClose(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESP")
						s.append("ACE+\n\" - use CustomClose: \"+b)}}close(){try{sdkController.close(MRAIDBRI")
						s.append("DGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - close: \"+a)}}e")
						s.append("xpand(a){try{\"undefined\"==typeof a&&(a=null),sdkController.expand(MRAIDBRID")
						s.append("GE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - executeNativeE")
						// If the expand properties carry both lockOrientation and orientation,
						// they are also applied as orientation properties, with
						// allowOrientationChange set to the opposite of lockOrientation. After
						// that, the full properties object is stringified and sent to the native
						// side.
						s.append("xpand: \"+b+\", URL = \"+a)}}setExpandProperties(a){try{a?this.props=a:a=null;if(")
						s.append("\"undefined\"!=typeof a.lockOrientation&&null!=a.lockOrientation&&\"undefined")
						s.append("\"!=typeof a.orientation&&null!=a.orientation){var b={};\nb.allowOrientationC")
						s.append("hange=!a.lockOrientation;b.forceOrientation=a.orientation;this.setOrientation")
						s.append("Properties(b)}sdkController.setExpandProperties(MRAIDBRIDGE_NAMESPACE,this.st")
						s.append("ringify(a))}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" - setExpandPropertie")
						// These getters eval the text that sdkController returns, wrapped in
						// parentheses. The native side must therefore return object-literal text.
						// If it does not, the getter logs the error and returns undefined.
						s.append("s: \"+c+\", props = \"+a)}}getExpandProperties(){try{return eval(\"(\"+sdkControl")
						s.append("ler.getExpandProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MR")
						s.append("AIDBRIDGE_NAMESPACE+\" - getExpandProperties: \"+a)}}setOrientationProperties(a")
						// Only the fields present in the argument overwrite the stored orientation
						// properties. The merged object, not the argument, is what gets sent to
						// sdkController.
						s.append("){try{a?(\"undefined\"!=typeof a.allowOrientationChange&&\n(this.orientationPr")
						s.append("operties.allowOrientationChange=a.allowOrientationChange),\"undefined\"!=typ")
						s.append("eof a.forceOrientation&&(this.orientationProperties.forceOrientation=a.forceO")
						s.append("rientation)):a=null,sdkController.setOrientationProperties(MRAIDBRIDGE_NAMESP")
						s.append("ACE,this.stringify(this.orientationProperties))}catch(b){console.log(MRAIDBRI")
						s.append("DGE_NAMESPACE+\" - setOrientationProperties: \"+b+\", props = \"+a)}}getOrienta")
						s.append("tionProperties(){return{forceOrientation:this.orientationProperties.forceOr")
						s.append("ientation,allowOrientationChange:this.orientationProperties.allowOrientationC")
						// Width and height go through parseInt and are rejected if the result is
						// NaN or below 1. For example, "320px" becomes 320 and is accepted, while
						// "0" raises an "error" event and leaves resizeProps unchanged.
						s.append("hange}}setResizeProperties(a){try{var b=\nparseInt(a.width);var c=parseInt(a.")
						s.append("height);if(isNaN(b)||isNaN(c)||1>b||1>c)throw\"Invalid\";a.width=b;a.height=c;")
						s.append("this.resizeProps=a;sdkController.setResizeProperties(MRAIDBRIDGE_NAMESPACE,th")
						s.append("is.stringify(a))}catch(d){this.broadcastEvent(\"error\",\"Invalid propertie")
						s.append("s.\",\"setResizeProperties\")}}getResizeProperties(){try{return eval(\"(\"+sdk")
						s.append("Controller.getResizeProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console")
						s.append(".log(MRAIDBRIDGE_NAMESPACE+\" - getResizeProperties: \"+a)}}open(a){\"undefine")
						s.append("d\"==typeof a&&(a=null);\ntry{sdkController.open(MRAIDBRIDGE_NAMESPACE,a)}ca")
						s.append("tch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - open: \"+b)}}getScreenSize(){try{r")
						s.append("eturn eval(\"(\"+sdkController.getScreenSize(MRAIDBRIDGE_NAMESPACE)+\")\")}catc")
						s.append("h(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getScreenSize: \"+a)}}getMaxSize(){")
						s.append("try{return eval(\"(\"+sdkController.getMaxSize(MRAIDBRIDGE_NAMESPACE)+\")\")")
						s.append("}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getMaxSize: \"+a)}}getCurrentP")
						s.append("osition(){try{return eval(\"(\"+sdkController.getCurrentPosition(MRAIDBRIDGE_N")
						s.append("AMESPACE)+\n\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getCurrentPos")
						s.append("ition: \"+a)}}getDefaultPosition(){try{return eval(\"(\"+sdkController.getDe")
						s.append("faultPosition(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_")
						s.append("NAMESPACE+\" - getDefaultPosition: \"+a)}}getState(){try{return String(sdkCont")
						s.append("roller.getState(MRAIDBRIDGE_NAMESPACE))}catch(a){console.log(MRAIDBRIDGE_NAME")
						s.append("SPACE+\" - getState: \"+a)}}isViewable(){try{return sdkController.isViewable")
						s.append("(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\n\" - isVie")
						s.append("wable: \"+a)}}getPlacementType(){return sdkController.getPlacementType(MRAIDB")
						s.append("RIDGE_NAMESPACE)}playVideo(a){var b=\"\";null!=a&&(b=a);try{sdkController.pla")
						s.append("yVideo(MRAIDBRIDGE_NAMESPACE,b)}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" ")
						// When a JSON object exists, stringify is just JSON.stringify. The
						// hand-written branch runs only in environments without JSON.
						s.append("- playVideo: \"+c)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;i")
						s.append("f(\"undefined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.len")
						s.append("gth;c++)0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.")
						s.append("stringify(a)}stringifyArg(a){var b;var c=typeof a;\nvar d=\"\";if(\"number\"===")
						s.append("c||\"boolean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if")
						s.append("(a instanceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=")
						s.append("d+'\"'+b+'\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===c?d+a[b]:\"functio")
						s.append("n\"===typeof a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b])")
						s.append(":d+'\"'+a[b]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.re")
						s.append("place(/\"/g,'\\\\\"'),d=d+'\"'+a+'\"';console.log(MRAIDBRIDGE_NAMESPACE+\" -")
						// resize needs setResizeProperties to have succeeded first. While
						// resizeProps is still null, it only raises an "error" event and makes no
						// native call.
						s.append(" json:\"+d);return d}resize(){if(null==this.resizeProps)this.broadcastEvent(")
						s.append("\"error\",\n\"Valid resize dimensions must be provided before calling resize\",")
						s.append("\"resize\");else try{sdkController.resize(MRAIDBRIDGE_NAMESPACE)}catch(a){conso")
						// The MRAID instance is assigned to both a global variable and
						// window.mraid, so page scripts can find it either way.
						s.append("le.log(MRAIDBRIDGE_NAMESPACE+\" - resize called in bridge\")}}}var mraid=window.")
						s.append("mraid=new MRAID;\n")

						// The base class's onVideoEvent only checks arguments. The first must be a
						// string event name and each later argument an object, and it throws if
						// there are none at all.
						s.append("class BellalinMraidBase extends EventListenerBase{constructor(){super()}onVideo")
						s.append("Event(){if(1<=arguments.length){if(\"string\"!=typeof arguments[0])throw`Eve")
						s.append("nt name \${arguments[0]} is invalid`;for(var a=1;a<arguments.length;a++)if(\"o")
						s.append("bject\"!=typeof arguments[a])throw`Event argument \${arguments[a]} is invalid`")
						s.append(";}else throw\"Invalid number of arguments supplied.\";}}const CUSTOM_MRAID")
						// The second bridge sends its native calls under its own namespace string,
						// different from the one the MRAID class uses.
						s.append("BRIDGE_NAMESPACE=\"bellalinMraidBridge\";\nclass BellalinMraid extends BellalinMraidBas")
						// getNetworkType returns -1 when the native call throws, so callers see a
						// number in both cases.
						s.append("e{constructor(){super()}getNetworkType(){try{return sdkController.getNetworkT")
						s.append("ype(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){return console.log(CUSTOM_MRAIDBRI")
						s.append("DGE_NAMESPACE+\" - getNetworkType: \"+a),-1}}fireAdReady(){try{sdkController.f")
						s.append("ireAdReady(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRI")
						s.append("DGE_NAMESPACE+\" - fireAdReady: \"+a)}}fireAdFailed(a){try{sdkController.fireA")
						s.append("dFailed(CUSTOM_MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(CUSTOM_MRAIDBRID")
						// onVideoEvent runs the base checks first, and if they fail it logs and
						// returns without a native call. With exactly two arguments, the second is
						// stringified. Otherwise null is sent, so onVideoEvent("start") sends null
						// and onVideoEvent("start", {t:1}) sends that object as JSON.
						s.append("GE_NAMESPACE+\n\" - fireAdFailed: \"+b)}}onVideoEvent(){try{super.onVideoEvent.")
						s.append("apply({},arguments)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onV")
						s.append("ideoEvent: \"+c);return}var a=arguments[0],b=arguments[1];try{if(2==arguments")
						s.append(".length)sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,this.strin")
						s.append("gify(b));else sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,null)")
						s.append("}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onVideoEvent: \"+c)}}on")
						s.append("RewardsUnlocked(){try{sdkController.onRewardsUnlocked(CUSTOM_MRAIDBRIDGE_NAM")
						s.append("ESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\n\" - onRewardsUnlo")
						s.append("cked: \"+a)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;if(\"und")
						s.append("efined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++")
						s.append(")0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.stringi")
						s.append("fy(a)}stringifyArg(a){var b;var c=typeof a;var d=\"\";if(\"number\"===c||\"bool")
						s.append("ean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if(a instan")
						s.append("ceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=d+'\"'+b+'")
						s.append("\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===\nc?d+a[b]:\"function\"===typeo")
						s.append("f a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'\"'+a[b")
						s.append("]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.replace(/\"/g,'\\")
						s.append("\\\"'),d=d+'\"'+a+'\"';console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - json:\"+d)")
						// As with mraid, the instance is stored both as a global variable and on
						// window.
						s.append(";return d}}var bellalinMraid=window.bellalinMraid=new BellalinMraid;")

						// The built script is handed to the view's injectJs only once per page
						// start, because mraidInjected is already true at this point.
						view.injectJs(s.toString())
					}
				}
			}
		}
		// super is called for every view and URL, whether or not anything was recorded or
		// injected.
		super.onLoadResource(view, url)
	}

	/**
	 * Injects when the finished page's URL exactly matches a recorded page URL and nothing has
	 * been injected since the last page start. Because loadedUrls survives onPageStarted, a later
	 * load of a URL that requested mraid.js before still gets the script here, even if
	 * onLoadResource does not match a request in that load.
	 */
	override fun onPageFinished(view: WebView?, url: String?) {
		super.onPageFinished(view, url)
		// inject mraid bridge client when page finished if it's not already injected.
		if(view is RenderView && loadedUrls.contains(url) && !mraidInjected){
			// The flag is set before injecting, matching onLoadResource, so the script is not
			// injected twice for one page start.
			mraidInjected = true
			LogConfig.logger.logWithThrowable(
				logTag,
				"Injecting MRAID javascript for two piece creatives by SDK"
			)
			// This builds the same script text as onLoadResource. An edit to either copy must be
			// made in both, or the two injection paths will define different bridges.
			var s: StringBuilder = StringBuilder("var isObjValid=function(a){return\"undefined\"!=typeof")
			s.append(" a&&null!=a?!0:!1},isFunction=a=>\"function\"===typeof a,isString=a=>\"string")
			s.append("\"===typeof a;\nclass MRAIDEventListener{constructor(a){this.event=a;this.list")
			s.append("eners=[]}add(a){if(isFunction(a))this.listeners.push(a);else throw`Event lis")
			s.append("tener \${a} is not a function`;}remove(a){this.listeners=this.listeners.filt")
			s.append("er(b=>b!==a)}removeAll(){this.listeners=[]}broadcast(a){this.listeners.forEa")
			s.append("ch(b=>{try{b.apply({},a)}catch(c){console.log(\"broadcast error: \"+c)}})}to")
			s.append("String(){var a=[this.event,\":\"];this.listeners.forEach(b=>{a.push(\"|\",S")
			s.append("tring(b),\"|\")});return a.join(\"\")}}\nclass EventListenerBase{constructor(")
			s.append("){this.listeners=[]}addEventListener(a,b){try{if(\"string\"==typeof a)this.li")
			s.append("steners[a]||(this.listeners[a]=new MRAIDEventListener),this.listeners[a].add(")
			s.append("b);else throw`Event name \${a} is invalid`;}catch(c){console.log(`addEventLi")
			s.append("stener error: \${c}`)}}removeEventListener(a,b){try{let c=this.listeners[a];is")
			s.append("ObjValid(b)?c.remove(b):c.removeAll()}catch(c){console.log(`removeEventListen")
			s.append("er error: \${c}`)}}broadcastEvent(a){try{for(var b=Array(arguments.length),c=1")
			s.append(";c<arguments.length;c++)b[c-\n1]=arguments[c];this.listeners[a]?.broadcast(b)")
			s.append("}catch(d){console.log(`broadcastEvent \${a} error: \${d}`)}}}class MRAIDBase ext")
			s.append("ends EventListenerBase{constructor(){super()}getVersion(){return\"2.0\"}open(a){")
			s.append("}createCalendarEvent(a){this.broadcastEvent(\"error\",\"Method not supported\",\"")
			s.append("createCalendarEvent\")}}const MRAIDBRIDGE_NAMESPACE=\"mraidBridge\";\nclass MR")
			s.append("AID extends MRAIDBase{constructor(){super();this.orientationProperties={allo")
			s.append("wOrientationChange:!0,forceOrientation:\"none\",direction:\"right\"};this.resi")
			s.append("zeProps=null}supports(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - bridge: suppor")
			s.append("ts (MRAID)\");if(\"string\"!=typeof a)this.broadcastEvent(\"error\",\"Supports m")
			s.append("ethod expects string parameter\",\"supports\");else return\"false\"!=sdkContro")
			s.append("ller.supports(MRAIDBRIDGE_NAMESPACE,a)}useCustomClose(a){try{sdkController.us")
			s.append("eCustomClose(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESP")
			s.append("ACE+\n\" - use CustomClose: \"+b)}}close(){try{sdkController.close(MRAIDBRI")
			s.append("DGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - close: \"+a)}}e")
			s.append("xpand(a){try{\"undefined\"==typeof a&&(a=null),sdkController.expand(MRAIDBRID")
			s.append("GE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - executeNativeE")
			s.append("xpand: \"+b+\", URL = \"+a)}}setExpandProperties(a){try{a?this.props=a:a=null;if(")
			s.append("\"undefined\"!=typeof a.lockOrientation&&null!=a.lockOrientation&&\"undefined")
			s.append("\"!=typeof a.orientation&&null!=a.orientation){var b={};\nb.allowOrientationC")
			s.append("hange=!a.lockOrientation;b.forceOrientation=a.orientation;this.setOrientation")
			s.append("Properties(b)}sdkController.setExpandProperties(MRAIDBRIDGE_NAMESPACE,this.st")
			s.append("ringify(a))}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" - setExpandPropertie")
			s.append("s: \"+c+\", props = \"+a)}}getExpandProperties(){try{return eval(\"(\"+sdkControl")
			s.append("ler.getExpandProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MR")
			s.append("AIDBRIDGE_NAMESPACE+\" - getExpandProperties: \"+a)}}setOrientationProperties(a")
			s.append("){try{a?(\"undefined\"!=typeof a.allowOrientationChange&&\n(this.orientationPr")
			s.append("operties.allowOrientationChange=a.allowOrientationChange),\"undefined\"!=typ")
			s.append("eof a.forceOrientation&&(this.orientationProperties.forceOrientation=a.forceO")
			s.append("rientation)):a=null,sdkController.setOrientationProperties(MRAIDBRIDGE_NAMESP")
			s.append("ACE,this.stringify(this.orientationProperties))}catch(b){console.log(MRAIDBRI")
			s.append("DGE_NAMESPACE+\" - setOrientationProperties: \"+b+\", props = \"+a)}}getOrienta")
			s.append("tionProperties(){return{forceOrientation:this.orientationProperties.forceOr")
			s.append("ientation,allowOrientationChange:this.orientationProperties.allowOrientationC")
			s.append("hange}}setResizeProperties(a){try{var b=\nparseInt(a.width);var c=parseInt(a.")
			s.append("height);if(isNaN(b)||isNaN(c)||1>b||1>c)throw\"Invalid\";a.width=b;a.height=c;")
			s.append("this.resizeProps=a;sdkController.setResizeProperties(MRAIDBRIDGE_NAMESPACE,th")
			s.append("is.stringify(a))}catch(d){this.broadcastEvent(\"error\",\"Invalid propertie")
			s.append("s.\",\"setResizeProperties\")}}getResizeProperties(){try{return eval(\"(\"+sdk")
			s.append("Controller.getResizeProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console")
			s.append(".log(MRAIDBRIDGE_NAMESPACE+\" - getResizeProperties: \"+a)}}open(a){\"undefine")
			s.append("d\"==typeof a&&(a=null);\ntry{sdkController.open(MRAIDBRIDGE_NAMESPACE,a)}ca")
			s.append("tch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - open: \"+b)}}getScreenSize(){try{r")
			s.append("eturn eval(\"(\"+sdkController.getScreenSize(MRAIDBRIDGE_NAMESPACE)+\")\")}catc")
			s.append("h(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getScreenSize: \"+a)}}getMaxSize(){")
			s.append("try{return eval(\"(\"+sdkController.getMaxSize(MRAIDBRIDGE_NAMESPACE)+\")\")")
			s.append("}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getMaxSize: \"+a)}}getCurrentP")
			s.append("osition(){try{return eval(\"(\"+sdkController.getCurrentPosition(MRAIDBRIDGE_N")
			s.append("AMESPACE)+\n\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getCurrentPos")
			s.append("ition: \"+a)}}getDefaultPosition(){try{return eval(\"(\"+sdkController.getDe")
			s.append("faultPosition(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_")
			s.append("NAMESPACE+\" - getDefaultPosition: \"+a)}}getState(){try{return String(sdkCont")
			s.append("roller.getState(MRAIDBRIDGE_NAMESPACE))}catch(a){console.log(MRAIDBRIDGE_NAME")
			s.append("SPACE+\" - getState: \"+a)}}isViewable(){try{return sdkController.isViewable")
			s.append("(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\n\" - isVie")
			s.append("wable: \"+a)}}getPlacementType(){return sdkController.getPlacementType(MRAIDB")
			s.append("RIDGE_NAMESPACE)}playVideo(a){var b=\"\";null!=a&&(b=a);try{sdkController.pla")
			s.append("yVideo(MRAIDBRIDGE_NAMESPACE,b)}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" ")
			s.append("- playVideo: \"+c)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;i")
			s.append("f(\"undefined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.len")
			s.append("gth;c++)0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.")
			s.append("stringify(a)}stringifyArg(a){var b;var c=typeof a;\nvar d=\"\";if(\"number\"===")
			s.append("c||\"boolean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if")
			s.append("(a instanceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=")
			s.append("d+'\"'+b+'\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===c?d+a[b]:\"functio")
			s.append("n\"===typeof a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b])")
			s.append(":d+'\"'+a[b]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.re")
			s.append("place(/\"/g,'\\\\\"'),d=d+'\"'+a+'\"';console.log(MRAIDBRIDGE_NAMESPACE+\" -")
			s.append(" json:\"+d);return d}resize(){if(null==this.resizeProps)this.broadcastEvent(")
			s.append("\"error\",\n\"Valid resize dimensions must be provided before calling resize\",")
			s.append("\"resize\");else try{sdkController.resize(MRAIDBRIDGE_NAMESPACE)}catch(a){conso")
			s.append("le.log(MRAIDBRIDGE_NAMESPACE+\" - resize called in bridge\")}}}var mraid=window.")
			s.append("mraid=new MRAID;\n")

			s.append("class BellalinMraidBase extends EventListenerBase{constructor(){super()}onVideo")
			s.append("Event(){if(1<=arguments.length){if(\"string\"!=typeof arguments[0])throw`Eve")
			s.append("nt name \${arguments[0]} is invalid`;for(var a=1;a<arguments.length;a++)if(\"o")
			s.append("bject\"!=typeof arguments[a])throw`Event argument \${arguments[a]} is invalid`")
			s.append(";}else throw\"Invalid number of arguments supplied.\";}}const CUSTOM_MRAID")
			s.append("BRIDGE_NAMESPACE=\"bellalinMraidBridge\";\nclass BellalinMraid extends BellalinMraidBas")
			s.append("e{constructor(){super()}getNetworkType(){try{return sdkController.getNetworkT")
			s.append("ype(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){return console.log(CUSTOM_MRAIDBRI")
			s.append("DGE_NAMESPACE+\" - getNetworkType: \"+a),-1}}fireAdReady(){try{sdkController.f")
			s.append("ireAdReady(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRI")
			s.append("DGE_NAMESPACE+\" - fireAdReady: \"+a)}}fireAdFailed(a){try{sdkController.fireA")
			s.append("dFailed(CUSTOM_MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(CUSTOM_MRAIDBRID")
			s.append("GE_NAMESPACE+\n\" - fireAdFailed: \"+b)}}onVideoEvent(){try{super.onVideoEvent.")
			s.append("apply({},arguments)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onV")
			s.append("ideoEvent: \"+c);return}var a=arguments[0],b=arguments[1];try{if(2==arguments")
			s.append(".length)sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,this.strin")
			s.append("gify(b));else sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,null)")
			s.append("}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onVideoEvent: \"+c)}}on")
			s.append("RewardsUnlocked(){try{sdkController.onRewardsUnlocked(CUSTOM_MRAIDBRIDGE_NAM")
			s.append("ESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\n\" - onRewardsUnlo")
			s.append("cked: \"+a)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;if(\"und")
			s.append("efined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++")
			s.append(")0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.stringi")
			s.append("fy(a)}stringifyArg(a){var b;var c=typeof a;var d=\"\";if(\"number\"===c||\"bool")
			s.append("ean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if(a instan")
			s.append("ceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=d+'\"'+b+'")
			s.append("\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===\nc?d+a[b]:\"function\"===typeo")
			s.append("f a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'\"'+a[b")
			s.append("]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.replace(/\"/g,'\\")
			s.append("\\\"'),d=d+'\"'+a+'\"';console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - json:\"+d)")
			s.append(";return d}}var bellalinMraid=window.bellalinMraid=new BellalinMraid;")

			// The script goes to the same injectJs call that onLoadResource uses.
			view.injectJs(s.toString())
		}
		LogConfig.logger.logWithThrowable(logTag, "onPageFinished")
		// onPageFinished is sent on every page finish, for any view type, whether or not injection
		// happened.
		listenerRef.get()?.onPageFinished()
	}

	/**
	 * super runs first, then the injection state is reset and the listener is told. loadedUrls is
	 * kept, so onPageFinished can still inject for pages recorded earlier.
	 */
	override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
		super.onPageStarted(view, url, favicon)
		// Without this reset, only the first page that triggered injection in this client would
		// ever receive the script. Every later page would be skipped by the flag checks.
		mraidInjected = false
		LogConfig.logger.logWithThrowable(logTag, "onPageStarted")
		// onPageStarted fires on every page start, including navigations inside the same WebView.
		listenerRef.get()?.onPageStarted()
	}

	/**
	 * Only RenderView views on API 26 (O) or later are handled here. Returning true tells the
	 * platform the app has dealt with the lost renderer. Returning false, as happens for other
	 * views and older versions, leaves the platform's default handling, which ends the app
	 * process.
	 */
	override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (view is RenderView) {
				LogConfig.logger.logWithThrowable(logTag, "onRenderProcessGone")
				// onRenderProcessGone is sent before destroy so that the listener can react while the view
				// still exists.
				listenerRef.get()?.onRenderProcessGone()
				// A WebView whose render process is gone cannot be used again, so it is destroyed
				// after the listener has been told.
				view.destroy()
				return true
			}
		}
		return false
	}

	/**
	 * Only logs the request. It returns super's result, so the WebView loads the resource as it
	 * normally would.
	 */
	override fun shouldInterceptRequest(
		view: WebView?,
		request: WebResourceRequest?
	): WebResourceResponse? {
		LogConfig.logger.logWithThrowable(logTag, "shouldInterceptRequest")
		return super.shouldInterceptRequest(view, request)
	}

	/**
	 * The platform calls this WebResourceRequest overload on API 24 and later, and the String
	 * overload on older versions. Both route RenderView navigations to the same handleUrl.
	 */
	@SuppressLint("NewApi")
	override fun shouldOverrideUrlLoading(
		view: WebView?,
		request: WebResourceRequest?
	): Boolean {
		LogConfig.logger.logWithThrowable(logTag, "shouldOverrideUrlLoading - " + request?.url)

		// A null request, a null URL, or a view that is not a RenderView leaves loading to the
		// WebView.
		if (request != null && request.url != null && view is RenderView)
			return handleUrl(view, request.url.toString())

		return false
	}

	/**
	 * Returns true when the navigation is consumed, so the WebView does not load it, and false
	 * when the WebView should load it itself. An expanded view or "about:blank" skips the fraud
	 * check. Otherwise an enabled fraudDetection blocks the navigation with no listener events.
	 * For example, a non-expanded view with fraud detection enabled returns true for any other
	 * URL, and nothing opens.
	 */
	fun handleUrl(view: RenderView, url: String): Boolean{
		// "about:blank" and expanded views go straight to opening, whatever fraudDetection says.
		var willOpenUrl = view.isExpanded() || "about:blank" == url
		if (!willOpenUrl) {
			// The !! means a RenderView that is not expanded must have a non-null fraudDetection
			// config. Otherwise this throws a NullPointerException during navigation.
			val fd = view.mRenderConfig.fraudDetection!!
			willOpenUrl = !fd.enabled
			if (!willOpenUrl) {
				LogConfig.logger.logWithThrowable(logTag, "Fraud detected - url: $url")
				// Returning true cancels the navigation: the URL is neither loaded by the WebView
				// nor passed to UrlHandler.
				return true
			}
		}

		LogConfig.logger.logWithThrowable(logTag, "Placement type: " + view.getPlacementType() + " url:" + url)
		// onUrlOpening is sent before the handler runs, whether or not the handler manages to open the
		// URL.
		listenerRef.get()?.onUrlOpening()
		// A null result from UrlHandler means nothing was opened. Returning false then lets the
		// WebView load the URL itself, and onUrlOpened is not sent.
		willOpenUrl = UrlHandler.handle(view.getContainerContext(), url, null) != null
		// onUrlOpened is sent only when UrlHandler returned a non-null result, and then true is
		// returned so the WebView does not also load the URL.
		if (willOpenUrl) {
			listenerRef.get()?.onUrlOpened()
		}
		return willOpenUrl
	}

	/**
	 * The String overload is the one the platform calls before API 24. It keeps the same rules as
	 * the request overload by sharing handleUrl.
	 */
	override fun shouldOverrideUrlLoading(
		view: WebView?,
		url: String?
	): Boolean {
		LogConfig.logger.logWithThrowable(logTag, "shouldOverrideUrlLoading - $url")
		// This has the same guard as the request overload: anything other than a RenderView with
		// a URL loads normally.
		if (url == null || view !is RenderView) {
			return false
		}

		return handleUrl(view, url)
	}
}
