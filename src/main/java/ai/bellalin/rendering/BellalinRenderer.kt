/*
 * Forwards ad work from callers to a single RenderView built for the given placement type and
 * event listener. Construction creates and initializes that view, and loadAd passes on only string
 * responses. getRenderer hands back that same view as an AdRenderer, and destroy passes the
 * teardown call through, so the expected order is construct, load, then destroy. The companion
 * object carries a version string and the JavaScript that installs window.mraid and
 * window.bellalinMraid. Both are compile-time constants, and nothing in this class injects the
 * script into a page.
 */
package ai.bellalin.rendering

/**
 * Wraps one RenderView. It is created and initialized while this object is built, so every
 * instance is ready for loadAd.
 */
class BellalinRenderer(placementType: AdRenderer.PlacementType, adEventListener: AdEventListener) {

    @JvmField
    var controller: RenderView = RenderView(placementType, adEventListener)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so controller
     * already holds the new RenderView when this block runs. If this block were moved above the
     * property, it would read controller before assignment, which the compiler rejects.
     */
    init {
        // initialize runs once per wrapper, during construction, before any caller can reach
        // loadAd. In the script, bellalinMraid.onVideoEvent first requires a string event name and
        // object-typed further arguments, and it only logs and returns when these checks fail.
        // With exactly two arguments it forwards the stringified second one to the bridge, and
        // with any other count it sends null. playVideo turns a null URL into an empty value
        // before calling the bridge. createCalendarEvent only broadcasts an error saying the
        // method is not supported.
        controller.initialize()
    }

    /**
     * adResponse is typed Any? so Java callers can pass whatever their ad source produced, but
     * only a String reaches the view. Null, a byte array or any other object is dropped with no
     * exception, log or listener callback. A caller waiting for a failure event on bad input
     * therefore gets none from this method.
     */
    fun loadAd(adResponse: Any?){
        // The is check smart-casts adResponse to String, so load receives it without an explicit
        // cast.
        if(adResponse is String){
            controller.load(adResponse)
        }
    }

    /**
     * Compiles only because RenderView is an AdRenderer, so callers get the same object as
     * controller.
     */
    fun getRenderer(): AdRenderer {
        // Reads the field on each call, so after controller is reassigned this returns the newer
        // view rather than the one created at construction.
        return controller
    }

    /**
     * Only the view is torn down. The wrapper keeps its reference and has no destroyed flag of its
     * own, so whether later loadAd or destroy calls are accepted is up to RenderView.
     */
    fun destroy(){
        controller.destroy()
    }

    /**
     * Members here belong to the class rather than an instance, so every renderer shares the same
     * script and version text. In the script, addEventListener creates one listener list per event
     * name the first time that name is used. removeEventListener without a function clears that
     * name's whole list. broadcastEvent passes every argument after the name to each listener, and
     * it catches and logs a throwing listener so the remaining listeners still run.
     */
    companion object {
        @JvmStatic
        fun initialize(){

        }

        /**
         * getVersion in the script returns its own literal "2.0" rather than reading this
         * constant, so changing one leaves the other as it was. In the script,
         * orientationProperties starts with allowOrientationChange true and forceOrientation none.
         * When setExpandProperties receives both lockOrientation and orientation, it also calls
         * setOrientationProperties. For example, lockOrientation true with orientation portrait
         * becomes allowOrientationChange false and forceOrientation portrait, and that merged
         * object is sent to the bridge. supports returns true unless the bridge answers with the
         * string false, and a non-string feature name broadcasts an error instead.
         */
        const val mraidVersion = "2.0"
        /**
         * Defines window.mraid and window.bellalinMraid. Every call goes to a global sdkController
         * with "mraidBridge" or "bellalinMraidBridge" as its first argument, so that object must
         * exist in the page before these methods run. Bridge failures are caught and logged to the
         * console, not thrown to the ad. The position, size and property getters pass the returned
         * string to eval, so the native side must return an object literal such as
         * {"width":320,"height":50}. setResizeProperties parses width and height with parseInt:
         * {width:"320",height:"50"} is stored as 320 and 50, while "0", "abc" or a missing value
         * broadcasts an "error" event instead. resize raises the same event until one valid
         * setResizeProperties call has been made. getNetworkType returns -1 when the bridge
         * throws. In Kotlin the \$ escapes keep JS template literals from being read as string
         * templates, and doubled backslashes keep the regex escapes intact.
         */
        const val mraidScript =
            "var isObjValid=function(a){return\"undefined\"!=typeof a&&null!=a?!0:!1},isFunction=a=>\"function\"===typeof a,isString=a=>\"string\"===typeof a;\n" +
                    "class MRAIDEventListener{constructor(a){this.event=a;this.listeners=[]}add(a){if(isFunction(a))this.listeners.push(a);else throw`Event listener \${a} is not a function`;}remove(a){this.listeners=this.listeners.filter(b=>b!==a)}removeAll(){this.listeners=[]}broadcast(a){this.listeners.forEach(b=>{try{b.apply({},a)}catch(c){console.log(\"broadcast error: \"+c)}})}toString(){var a=[this.event,\":\"];this.listeners.forEach(b=>{a.push(\"|\",String(b),\"|\")});return a.join(\"\")}}\n" +
                    "class EventListenerBase{constructor(){this.listeners=[]}addEventListener(a,b){try{if(\"string\"==typeof a)this.listeners[a]||(this.listeners[a]=new MRAIDEventListener),this.listeners[a].add(b);else throw`Event name \${a} is invalid`;}catch(c){console.log(`addEventListener error: \${c}`)}}removeEventListener(a,b){try{let c=this.listeners[a];isObjValid(b)?c.remove(b):c.removeAll()}catch(c){console.log(`removeEventListener error: \${c}`)}}broadcastEvent(a){try{for(var b=Array(arguments.length),c=1;c<arguments.length;c++)b[c-\n" +
                    "1]=arguments[c];this.listeners[a]?.broadcast(b)}catch(d){console.log(`broadcastEvent \${a} error: \${d}`)}}}class MRAIDBase extends EventListenerBase{constructor(){super()}getVersion(){return\"2.0\"}open(a){}createCalendarEvent(a){this.broadcastEvent(\"error\",\"Method not supported\",\"createCalendarEvent\")}}const MRAIDBRIDGE_NAMESPACE=\"mraidBridge\";\n" +
                    "class MRAID extends MRAIDBase{constructor(){super();this.orientationProperties={allowOrientationChange:!0,forceOrientation:\"none\",direction:\"right\"};this.resizeProps=null}supports(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - bridge: supports (MRAID)\");if(\"string\"!=typeof a)this.broadcastEvent(\"error\",\"Supports method expects string parameter\",\"supports\");else return\"false\"!=sdkController.supports(MRAIDBRIDGE_NAMESPACE,a)}useCustomClose(a){try{sdkController.useCustomClose(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\n" +
                    "\" - use CustomClose: \"+b)}}close(){try{sdkController.close(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - close: \"+a)}}expand(a){try{\"undefined\"==typeof a&&(a=null),sdkController.expand(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - executeNativeExpand: \"+b+\", URL = \"+a)}}setExpandProperties(a){try{a?this.props=a:a=null;if(\"undefined\"!=typeof a.lockOrientation&&null!=a.lockOrientation&&\"undefined\"!=typeof a.orientation&&null!=a.orientation){var b={};\n" +
                    "b.allowOrientationChange=!a.lockOrientation;b.forceOrientation=a.orientation;this.setOrientationProperties(b)}sdkController.setExpandProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" - setExpandProperties: \"+c+\", props = \"+a)}}getExpandProperties(){try{return eval(\"(\"+sdkController.getExpandProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getExpandProperties: \"+a)}}setOrientationProperties(a){try{a?(\"undefined\"!=typeof a.allowOrientationChange&&\n" +
                    "(this.orientationProperties.allowOrientationChange=a.allowOrientationChange),\"undefined\"!=typeof a.forceOrientation&&(this.orientationProperties.forceOrientation=a.forceOrientation)):a=null,sdkController.setOrientationProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(this.orientationProperties))}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - setOrientationProperties: \"+b+\", props = \"+a)}}getOrientationProperties(){return{forceOrientation:this.orientationProperties.forceOrientation,allowOrientationChange:this.orientationProperties.allowOrientationChange}}setResizeProperties(a){try{var b=\n" +
                    "parseInt(a.width);var c=parseInt(a.height);if(isNaN(b)||isNaN(c)||1>b||1>c)throw\"Invalid\";a.width=b;a.height=c;this.resizeProps=a;sdkController.setResizeProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(d){this.broadcastEvent(\"error\",\"Invalid properties.\",\"setResizeProperties\")}}getResizeProperties(){try{return eval(\"(\"+sdkController.getResizeProperties(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getResizeProperties: \"+a)}}open(a){\"undefined\"==typeof a&&(a=null);\n" +
                    "try{sdkController.open(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+\" - open: \"+b)}}getScreenSize(){try{return eval(\"(\"+sdkController.getScreenSize(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getScreenSize: \"+a)}}getMaxSize(){try{return eval(\"(\"+sdkController.getMaxSize(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getMaxSize: \"+a)}}getCurrentPosition(){try{return eval(\"(\"+sdkController.getCurrentPosition(MRAIDBRIDGE_NAMESPACE)+\n" +
                    "\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getCurrentPosition: \"+a)}}getDefaultPosition(){try{return eval(\"(\"+sdkController.getDefaultPosition(MRAIDBRIDGE_NAMESPACE)+\")\")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getDefaultPosition: \"+a)}}getState(){try{return String(sdkController.getState(MRAIDBRIDGE_NAMESPACE))}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - getState: \"+a)}}isViewable(){try{return sdkController.isViewable(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\n" +
                    "\" - isViewable: \"+a)}}getPlacementType(){return sdkController.getPlacementType(MRAIDBRIDGE_NAMESPACE)}playVideo(a){var b=\"\";null!=a&&(b=a);try{sdkController.playVideo(MRAIDBRIDGE_NAMESPACE,b)}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+\" - playVideo: \"+c)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;if(\"undefined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;\n" +
                    "var d=\"\";if(\"number\"===c||\"boolean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if(a instanceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=d+'\"'+b+'\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===c?d+a[b]:\"function\"===typeof a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'\"'+a[b]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.replace(/\"/g,'\\\\\"'),d=d+'\"'+a+'\"';console.log(MRAIDBRIDGE_NAMESPACE+\" - json:\"+d);return d}resize(){if(null==this.resizeProps)this.broadcastEvent(\"error\",\n" +
                    "\"Valid resize dimensions must be provided before calling resize\",\"resize\");else try{sdkController.resize(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+\" - resize called in bridge\")}}}var mraid=window.mraid=new MRAID;\n" +
                    "class BellalinMraidBase extends EventListenerBase{constructor(){super()}onVideoEvent(){if(1<=arguments.length){if(\"string\"!=typeof arguments[0])throw`Event name \${arguments[0]} is invalid`;for(var a=1;a<arguments.length;a++)if(\"object\"!=typeof arguments[a])throw`Event argument \${arguments[a]} is invalid`;}else throw\"Invalid number of arguments supplied.\";}}const CUSTOM_MRAIDBRIDGE_NAMESPACE=\"bellalinMraidBridge\";\n" +
                    "class BellalinMraid extends BellalinMraidBase{constructor(){super()}getNetworkType(){try{return sdkController.getNetworkType(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){return console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - getNetworkType: \"+a),-1}}fireAdReady(){try{sdkController.fireAdReady(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - fireAdReady: \"+a)}}fireAdFailed(a){try{sdkController.fireAdFailed(CUSTOM_MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\n" +
                    "\" - fireAdFailed: \"+b)}}onVideoEvent(){try{super.onVideoEvent.apply({},arguments)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onVideoEvent: \"+c);return}var a=arguments[0],b=arguments[1];try{if(2==arguments.length)sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,this.stringify(b));else sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,null)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - onVideoEvent: \"+c)}}onRewardsUnlocked(){try{sdkController.onRewardsUnlocked(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\n" +
                    "\" - onRewardsUnlocked: \"+a)}}stringify(a){if(\"undefined\"===typeof JSON){var b=\"\",c;if(\"undefined\"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=\",\"),b+=this.stringifyArg(a[c]);return b+\"]\"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;var d=\"\";if(\"number\"===c||\"boolean\"===c)d+=args;else if(a instanceof Array)d=d+\"[\"+a+\"]\";else if(a instanceof Object){c=!0;d+=\"{\";for(b in a)null!==a[b]&&(c||(d+=\",\"),d=d+'\"'+b+'\":',c=typeof a[b],d=\"number\"===c||\"boolean\"===\n" +
                    "c?d+a[b]:\"function\"===typeof a[b]?d+'\"\"':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'\"'+a[b]+'\"',c=!1);d+=\"}\"}else a=a.replace(/\\\\/g,\"\\\\\\\\\"),a=a.replace(/\"/g,'\\\\\"'),d=d+'\"'+a+'\"';console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+\" - json:\"+d);return d}}var bellalinMraid=window.bellalinMraid=new BellalinMraid;"
    }

}
