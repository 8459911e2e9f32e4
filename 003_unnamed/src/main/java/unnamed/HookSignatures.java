/*
 * Collects JVM-style type descriptors, method names, descriptor fragments and property keys that
 * other classes combine into hook rules. Type descriptors use the internal form: 'L', the
 * slash-separated class name and ';', with '$' before a nested type; the single letters Z, I, J
 * and V stand for boolean, int, long and void. Method descriptors in this code are built by
 * concatenation as a return descriptor followed by parameter descriptors, without parentheses,
 * e.g. VOID_DESCRIPTOR + ANDROID_VIEW gives "VLandroid/view/View;". Names of methods, such as the
 * click and network entry points, are plain strings compared against method names. Any edit to a
 * value changes which rules can ever match.
 */
package unnamed;

public class HookSignatures {
    public static final String COMPUWARE_ACTIVITY = "Lcom/compuware/android/app/Activity;";
    public static final String COMPUWARE_UEM_CLASS = "Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;";

    /**
     * Agent-side classes in descriptor form; the application name constant, unlike its neighbours,
     * is a dotted class name with no 'L' or ';'.
     */
    public static final String DYNATRACE_CLASS = "Lcom/dynatrace/android/agent/Dynatrace;";
    public static final String DYNATRACE_VERSION_CLASS = "Lcom/dynatrace/android/agent/Version;";
    public static final String DYNATRACE_APPLICATION_NAME = "com.dynatrace.android.app.Application";

    /**
     * ListenerMatcher registers its callback methods on the callback class in this group.
     */
    public static final String DYNATRACE_ACTIVITY = "Lcom/dynatrace/android/app/Activity;";
    public static final String DYNATRACE_CALLBACK = "Lcom/dynatrace/android/callback/Callback;";
    public static final String DYNATRACE_OK_CALLBACK = "Lcom/dynatrace/android/callback/OkCallback;";

    /**
     * Platform activity, application, view and menu types used as owner or parameter types in hook
     * rules.
     */
    public static final String ANDROID_ACTIVITY = "Landroid/app/Activity;";
    public static final String ANDROID_LIST_ACTIVITY = "Landroid/app/ListActivity;";
    public static final String ANDROID_EXPANDABLE_LIST_ACTIVITY =
            "Landroid/app/ExpandableListActivity;";
    public static final String ANDROID_APPLICATION = "Landroid/app/Application;";
    public static final String ANDROID_VIEW = "Landroid/view/View;";
    public static final String ANDROID_ADAPTER_VIEW = "Landroid/widget/AdapterView;";
    /**
     * The actionbarsherlock types differ from the platform ones only in package, which is why
     * rules for them are keyed with SHERLOCK_SUFFIX.
     */
    public static final String ICS_ADAPTER_VIEW = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView;";
    public static final String ANDROID_MENU_ITEM = "Landroid/view/MenuItem;";
    public static final String SHERLOCK_MENU_ITEM = "Lcom/actionbarsherlock/view/MenuItem;";

    /**
     * Listener interfaces are nested types, so '$' separates the interface from its outer class,
     * e.g. View$OnClickListener.
     */
    public static final String ANDROID_ON_CLICK_LISTENER = "Landroid/view/View$OnClickListener;";
    public static final String ANDROID_ON_ITEM_CLICK_LISTENER =
            "Landroid/widget/AdapterView$OnItemClickListener;";
    public static final String ANDROID_ON_ITEM_SELECTED_LISTENER =
            "Landroid/widget/AdapterView$OnItemSelectedListener;";
    public static final String ICS_ON_ITEM_SELECTED_LISTENER = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;";
    // MenuItem.OnMenuItemClickListener
    public static final String ANDROID_ON_MENU_ITEM_CLICK_LISTENER =
            "Landroid/view/MenuItem$OnMenuItemClickListener;";
    public static final String SHERLOCK_ON_MENU_ITEM_CLICK_LISTENER =
            "Lcom/actionbarsherlock/view/MenuItem$OnMenuItemClickListener;";
    /**
     * Listener interfaces from the Android support library's ViewPager and SwipeRefreshLayout.
     */
    public static final String ON_PAGE_CHANGE_LISTENER =
            "Landroid/support/v4/view/ViewPager$OnPageChangeListener;";
    public static final String ON_REFRESH_LISTENER =
            "Landroid/support/v4/widget/SwipeRefreshLayout$OnRefreshListener;";

    /**
     * The platform and the com/google/android/gms library each define a LocationListener
     * interface, so both descriptors are listed.
     */
    public static final String ANDROID_LOCATION_LISTENER = "Landroid/location/LocationListener;";
    public static final String GMS_LOCATION_LISTENER = "Lcom/google/android/gms/location/LocationListener;";

    public static final String ANDROID_LOCATION = "Landroid/location/Location;";

    public static final String COOKIE_MANAGER = "Landroid/webkit/CookieManager;";

    /**
     * Apache HttpClient and java.net types that network hooks refer to.
     */
    public static final String RESPONSE_HANDLER = "Lorg/apache/http/client/ResponseHandler;";
    public static final String HTTP_RESPONSE = "Lorg/apache/http/HttpResponse;";
    public static final String HTTP_REQUEST = "Lorg/apache/http/HttpRequest;";
    public static final String HTTP_URI_REQUEST = "Lorg/apache/http/client/methods/HttpUriRequest;";
    public static final String HTTP_REQUEST_BASE = "Lorg/apache/http/client/methods/HttpRequestBase;";
    public static final String HTTP_CLIENT = "Lorg/apache/http/client/HttpClient;";
    public static final String ANDROID_HTTP_CLIENT = "Landroid/net/http/AndroidHttpClient;";
    public static final String DEFAULT_HTTP_CLIENT = "Lorg/apache/http/impl/client/DefaultHttpClient;";
    public static final String ABSTRACT_HTTP_CLIENT = "Lorg/apache/http/impl/client/AbstractHttpClient;";
    public static final String HTTP_GET = "Lorg/apache/http/client/methods/HttpGet;";
    public static final String HTTP_POST = "Lorg/apache/http/client/methods/HttpPost;";
    public static final String HTTP_HOST = "Lorg/apache/http/HttpHost;";
    public static final String HTTP_CONTEXT = "Lorg/apache/http/protocol/HttpContext;";
    public static final String URL_CLASS = "Ljava/net/URL;";
    public static final String URL_CONNECTION_CLASS = "Ljava/net/URLConnection;";
    public static final String HTTP_URL_CONNECTION = "Ljava/net/HttpURLConnection;";
    public static final String HTTPS_URL_CONNECTION = "Ljavax/net/ssl/HttpsURLConnection;";

    public static final String INPUT_STREAM = "Ljava/io/InputStream;";
    public static final String OUTPUT_STREAM = "Ljava/io/OutputStream;";
    public static final String OBJECT_CLASS = "Ljava/lang/Object;";
    public static final String STRING_CLASS = "Ljava/lang/String;";

    public static final String IO_EXCEPTION = "Ljava/io/IOException;";

    /**
     * OkHttp 3 types in descriptor form.
     */
    public static final String OKHTTP_CALL = "Lokhttp3/Call;";
    public static final String OKHTTP_CALLBACK = "Lokhttp3/Callback;";
    public static final String OKHTTP_RESPONSE = "Lokhttp3/Response;";
    public static final String OKHTTP_CLIENT = "Lokhttp3/OkHttpClient;";

    /**
     * "<init>" is the name the JVM gives every constructor.
     */
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String NEW_INSTANCE_METHOD = "newInstance";
    public static final String OPEN_CONNECTION_METHOD = "openConnection";
    public static final String GET_INPUT_STREAM_METHOD = "getInputStream";
    public static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream";
    public static final String GET_RESPONSE_CODE_METHOD = "getResponseCode";
    public static final String EXECUTE_METHOD = "execute";
    public static final String ON_CLICK_METHOD = "onClick";
    public static final String ON_ITEM_CLICK_METHOD = "onItemClick";
    public static final String ON_ITEM_SELECTED_METHOD = "onItemSelected";
    public static final String ON_MENU_ITEM_CLICK_METHOD = "onMenuItemClick";
    public static final String ON_OPTIONS_ITEM_SELECTED_METHOD = "onOptionsItemSelected";
    public static final String ON_PAGE_SELECTED_METHOD = "onPageSelected";
    public static final String HANDLE_RESPONSE_METHOD = "handleResponse";
    public static final String ON_LOCATION_CHANGED_METHOD = "onLocationChanged";
    public static final String SET_GPS_LOCATION_METHOD = "setGpsLocation";
    public static final String ON_REFRESH_METHOD = "onRefresh";
    public static final String ON_FAILURE_METHOD = "onFailure";
    public static final String ON_RESPONSE_METHOD = "onResponse";
    public static final String ENQUEUE_METHOD = "enqueue";

    // the network method names, concatenated
    public static final String METHOD_NAMES_CONCAT =
            EXECUTE_METHOD + GET_INPUT_STREAM_METHOD + GET_OUTPUT_STREAM_METHOD
                    + GET_RESPONSE_CODE_METHOD + ENQUEUE_METHOD;


    /**
     * An int descriptor followed by a long descriptor, the trailing position and id parameters of
     * the item-click and item-selected listener methods.
     */
    public static final String INT_LONG_SIGNATURE = "IJ";

    public static final String BOOLEAN_DESCRIPTOR = "Z";
    public static final String INT_DESCRIPTOR = "I";
    public static final String VOID_DESCRIPTOR = "V";
    /**
     * Yields "VLandroid/app/Activity;", a void return followed by one Activity parameter in this
     * code's descriptor form.
     */
    public static final String VOID_ACTIVITY_DESCRIPTOR = VOID_DESCRIPTOR + ANDROID_ACTIVITY;

    public static final String APPLICATION_CLASS_RESOURCE = "application.class";

    /**
     * Keys that extend the "DTXVersionADK" property name with the name of one version part.
     */
    public static final String VERSION_ADK_MAJOR_KEY = "DTXVersionADKmajor";
    public static final String VERSION_ADK_MINOR_KEY = "DTXVersionADKminor";
    public static final String VERSION_ADK_REVISION_KEY = "DTXVersionADKrevision";
    public static final String VERSION_ADK_BUILD_KEY = "DTXVersionADKbuild";

    /**
     * Joins owner, constructor name and descriptor with dots:
     * "Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;", a void constructor taking a
     * Builder.
     */
    public static final String OKHTTP_CLIENT_INIT_SIGNATURE =
            OKHTTP_CLIENT + "." + CONSTRUCTOR_NAME + ".VLokhttp3/OkHttpClient$Builder;";

    /**
     * Appended to a method name to form a second key in the same rule map, e.g.
     * "onItemSelected-sherlock", so one method name can carry two rules.
     */
    public static final String SHERLOCK_SUFFIX = "-sherlock";
    public static final String GOOGLE_PLAY_SUFFIX = "-googlePlay";

}
