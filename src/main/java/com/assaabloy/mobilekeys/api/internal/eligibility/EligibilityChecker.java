/*
 * Decides which opening modes a device may use by combining local BLE and NFC hardware checks with
 * per-device support statistics fetched over HTTP. fetch and fetchFromUrl send their context,
 * client and URL through dispatch to requestStatistics, which adds build details to the URL path,
 * issues a GET, rejects status codes other than 200, 201, 202 and 204, and parses the body into
 * ThunderhoofStatistics. createDefault skips the network and uses empty statistics instead. Each
 * BLE query on an instance goes back through dispatch to collectOpeningTypes, which rebuilds the
 * set of verified opening types on every call. Message and member-name strings come from
 * decodeString and unpackBytes, which read static state set in the static initializer.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.ServerUrls;
import com.assaabloy.mobilekeys.api.internal.http.CommandResponse;
import com.assaabloy.mobilekeys.api.internal.http.DefaultServerClient;
import com.assaabloy.mobilekeys.api.internal.http.ServerClient;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;
import com.selvarel.stream.Span;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class EligibilityChecker implements DeviceEligibility {
   /**
    * Shared by every instance from createDefault; it is built from an empty map and the NORMAL
    * sensitivity name, not from server data.
    */
   private static final ThunderhoofStatistics defaultStatistics = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());
   private final ThunderhoofStatistics statistics;
   /**
    * Local hardware results are captured once at construction and never re-read, so later adapter
    * changes are not reflected.
    */
   private final boolean bleSupported;
   private final boolean nfcSupported;
   /**
    * Decode state read by decodeString; it is assigned only in initDecodeState.
    */
   private static int keySeed;
   private static char[] keyChars;
   private static boolean reverseMode;
   private static boolean forwardMode;
   /**
    * Read by unpackBytes and assigned only in initScrambleTable.
    */
   private static byte[] scrambleTable;
   private static int scrambleOffset;

   // The selector expression evaluates to flag + lcgSeed: 1 selects the opening-type lookup.
   public static Object dispatch(Object[] eligibilityCheckerArgs, int flag, int lcgSeed, int callerId) {
      int notCallerId = ~callerId;
      int notSeed = ~lcgSeed;
      // The bit terms cancel out, so callerId never affects the choice. fetch passes -1764033286
      // and 1764033286, which sum to 0 and reach requestStatistics. The instance queries pass
      // 1122881542 and -1122881541, which sum to 1. Any sum other than 1 goes to
      // requestStatistics, so args must match whichever layout the chosen target reads.
      return flag * 860 + lcgSeed * -858 + (flag | callerId) * -859 + (~(callerId | (~flag | notSeed)) | ~(notCallerId | flag)) * 859
            + (~(flag | notSeed) | ~(notSeed | notCallerId)) * 859 != 1 ? requestStatistics(eligibilityCheckerArgs) : collectOpeningTypes(eligibilityCheckerArgs);
   }

   static {
      // Fills the static state that decodeString and unpackBytes read. Static initializers run in
      // textual order, so defaultStatistics already exists when this block runs.
      initScrambleTable();
      initDecodeState();
   }

   /**
    * Private, so instances come only from createDefault or requestStatistics.
    */
   private EligibilityChecker(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
      this.statistics = statistics;
      this.bleSupported = bleSupported;
      this.nfcSupported = nfcSupported;
   }

   public static DeviceEligibility fetch(Context context) throws DeviceEligibilityException {
      // Routes to requestStatistics with a new DefaultServerClient and the configured eligibility
      // URL. The timestamp is only the ignored callerId.
      return (DeviceEligibility)dispatch(new Object[]{context, new DefaultServerClient((byte)0), ServerUrls.eligibilityUrl()}, -1764033286, 1764033286, (int)System.currentTimeMillis());
   }

   public static DeviceEligibility createDefault(Context context) {
      boolean bleSupported = BleSupportHelper.supportsBle(context);
      boolean nfcSupported = NfcSupportHelper.supportsNfc(context);
      // Makes no network call, so support answers rest on defaultStatistics plus the local
      // hardware flags.
      return new EligibilityChecker(defaultStatistics, bleSupported, nfcSupported);
   }

   private static DeviceEligibility fetchFromUrl(Context context, ServerClient httpClient, String eligibilityUrl) throws DeviceEligibilityException {
      // Same path as fetch, but the caller supplies the client and URL.
      return (DeviceEligibility)dispatch(new Object[]{context, httpClient, eligibilityUrl}, -1764033286, 1764033286, (int)System.currentTimeMillis());
   }

   /**
    * Expects args as [Context, ServerClient, eligibility URL string] and returns a new
    * EligibilityChecker.
    */
   private static Object requestStatistics(Object[] args) {
      try {
         Context context = (Context)args[0];
         ServerClient httpClient = (ServerClient)args[1];
         String eligibilityUrl = (String)args[2];
         // Hardware support is read before the request, so these flags stay in the result even
         // though the server is contacted afterwards.
         boolean bleSupported = BleSupportHelper.supportsBle(context);
         boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

         CommandResponse response;
         try {
            URL url = new URL(eligibilityUrl);
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            String path = url.getPath() + buildDeviceInfo();
            // The multi-argument URI constructor quotes characters that are illegal in a path, so
            // a space in Build.MODEL is percent-encoded.
            String requestUrl = new URI(protocol, null, host, port, path, null, null).toURL().toExternalForm();
            int offset = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
            Object[] decoded = new Object[1];
            decodeString(null, null, offset, "", decoded);
            // The decoded string is the second argument to send; the body is null and a fresh,
            // empty header map is passed.
            response = httpClient.send(requestUrl, ((String)decoded[0]).intern(), null, ServerClient.RequestType.GET, null, new HashMap<>());
         } catch (Exception e) {
            long threadTime = SystemClock.currentThreadTimeMillis();
            int offset = 128 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
            Object[] decoded = new Object[1];
            decodeString(null, null, offset, "", decoded);
            throw new DeviceEligibilityException(((String)decoded[0]).intern(), e);
         }

         int statusCode = response.statusCode;
         // Only these four codes are accepted; for example, 304 or 500 throws.
         if (statusCode != 200 && statusCode != 201 && statusCode != 202 && statusCode != 204) {
            StringBuilder msg = new StringBuilder();
            float scrollFriction = ViewConfiguration.getScrollFriction();
            // The sign of the scroll friction (-1, 0 or 1) plus 126 selects the decoded prefix.
            int prefixOffset = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 126;
            Object[] prefix = new Object[1];
            decodeString(null, null, prefixOffset, "", prefix);
            // The message is built as prefix, status code, separator, then the raw response body.
            msg.append(((String)prefix[0]).intern()).append(response.statusCode);
            int separatorOffset = Color.alpha(0) + 127;
            Object[] separator = new Object[1];
            decodeString(null, null, separatorOffset, "", separator);
            msg.append(((String)separator[0]).intern()).append(response.body);
            throw new DeviceEligibilityException(msg.toString());
         }

         // Parse failures fall through to the outer catch and propagate unchanged.
         ThunderhoofStatistics stats = ThunderhoofStatistics.fromJson(response.body);
         return new EligibilityChecker(stats, bleSupported, nfcSupported);
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped, so DeviceEligibilityException reaches
         // fetch's caller even though this method declares no checked exception.
         throw sneakyThrow(thrown);
      }
   }

   private static Object collectOpeningTypes(Object[] args) {
      // args[0] must be the EligibilityChecker being queried.
      EligibilityChecker checker = (EligibilityChecker)args[0];
      if (!checker.bleSupported) {
         // Missing local BLE overrides the server statistics. Collections.emptySet is immutable,
         // unlike the HashSet built below.
         return Collections.emptySet();
      }

      Set<OpeningType> openingTypes = new HashSet<>();
      // Keeps each enum constant the statistics report as supported, so the set never has more
      // entries than OpeningType.values().
      for (OpeningType openingType : OpeningType.values()) {
         if (checker.statistics.supportsOpeningType(openingType)) {
            openingTypes.add(openingType);
         }
      }
      return openingTypes;
   }

   @Override
   public final boolean nfcVerified() {
      // Both the local NFC hardware and the server statistics must agree.
      return this.nfcSupported && this.statistics.supportsNfc();
   }

   @Override
   public final boolean bleVerified() {
      // The set holds distinct constants drawn from values(), so equal sizes mean every opening
      // type is supported. Without local BLE the set is empty.
      return ((Set)dispatch(new Object[]{this}, 1122881542, -1122881541, System.identityHashCode(this))).size() == OpeningType.values().length;
   }

   @Override
   public final RssiSensitivity recommendedRssiSensitivity() {
      return this.statistics.rssiCompensation();
   }

   @Override
   public final boolean supportsTap() {
      // NFC alone is enough; otherwise PROXIMITY must be a verified BLE type.
      return this.nfcVerified() || ((Set)dispatch(new Object[]{this}, 1122881542, -1122881541, System.identityHashCode(this))).contains(OpeningType.PROXIMITY);
   }

   @Override
   public final boolean supportsTwistAndGo() {
      return ((Set)dispatch(new Object[]{this}, 1122881542, -1122881541, System.identityHashCode(this))).contains(OpeningType.MOTION);
   }

   @Override
   public final boolean supportsSeamless() {
      return ((Set)dispatch(new Object[]{this}, 1122881542, -1122881541, System.identityHashCode(this))).contains(OpeningType.SEAMLESS);
   }

   @Override
   public final Set<OpeningType> verifiedBleOpeningTypes() {
      // The set is rebuilt per call, so the caller gets either a new HashSet or the immutable
      // empty set.
      return (Set)dispatch(new Object[]{this}, 1122881542, -1122881541, System.identityHashCode(this));
   }

   /**
    * Returns manufacturer/model/release/<decoded>/ with a trailing slash. It is joined to the URL
    * path with no separator added, so the configured path must supply any leading slash.
    */
   private static String buildDeviceInfo() {
      StringBuilder builder = new StringBuilder().append(Build.MANUFACTURER).append('/').append(Build.MODEL)
            .append('/').append(Build.VERSION.RELEASE).append('/');
      int offset = 127 - TextUtils.getOffsetAfter("", 0);
      Object[] decoded = new Object[1];
      decodeString(null, null, offset, "", decoded);
      return builder.append(((String)decoded[0]).intern()).append('/').toString();
   }

   static void initDecodeState() {
      // Both modes start true, so decodeString always takes its encoded-bytes branch.
      forwardMode = true;
      reverseMode = true;
      keyChars = new char[]{};
      keySeed = 2069601179;
   }

   // Decodes an obfuscated string into out[0], using reflectively resolved helpers.
   private static void decodeString(int[] codes, String text, int offset, String encoded, Object[] out) {
      try {
         // There are three alternative inputs: encoded bytes for reverse mode, text chars for
         // forward mode, or codes. Only the one matching the active mode is read.
         byte[] encodedBytes = encoded != null ? encoded.getBytes("") : null;
         char[] textChars = text != null ? text.toCharArray() : null;
         Span span = new Span();
         // keyChars is mapped one char at a time through a reflected method into a fresh array of
         // the same length, leaving the static array untouched.
         char[] table = keyChars;
         if (table != null) {
            int length = table.length;
            char[] mapped = new char[length];
            for (int index = 0; index < length; index++) {
               char original = table[index];
               try {
                  Object[] invokeArgs = {(int)original};
                  // Each reflected method is resolved once and cached in
                  // ReflectionCache.methodCache under a fixed int key, so later calls skip class
                  // resolution and unpackBytes.
                  Object method = ReflectionCache.methodCache.get(1955049735);
                  if (method == null) {
                     float scrollFriction = ViewConfiguration.getScrollFriction();
                     Class<?> owner = (Class<?>)ReflectionCache.resolveClass(2186
                           - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                           (char)(View.combineMeasuredStates(0, 0) + 847),
                           20 - (ViewConfiguration.getJumpTapTimeout() >> 16));
                     byte seed = (byte)0;
                     Object[] methodName = new Object[1];
                     unpackBytes(seed, seed, seed, methodName);
                     method = owner.getMethod((String)methodName[0], int.class);
                     ReflectionCache.methodCache.put(1955049735, method);
                  }
                  mapped[index] = (Character)((Method)method).invoke(null, invokeArgs);
               } catch (Throwable thrown) {
                  // Unwrap reflective invocation failures.
                  Throwable cause = thrown.getCause();
                  // Rethrows the cause, so callers see the target's own exception rather than
                  // InvocationTargetException. Any throwable that carries a cause is unwrapped the
                  // same way.
                  if (cause != null) {
                     throw cause;
                  }
                  throw thrown;
               }
            }
            table = mapped;
         }

         int decodeKey;
         try {
            Object[] invokeArgs = {keySeed};
            Object method = ReflectionCache.methodCache.get(-2058747952);
            if (method == null) {
               int classIndex = 939 - View.MeasureSpec.makeMeasureSpec(0, 0);
               char classKey = (char)(ViewConfiguration.getScrollDefaultDelay() >> 16);
               long threadTime = SystemClock.currentThreadTimeMillis();
               method = ((Class<?>)ReflectionCache.resolveClass(classIndex, classKey,
                     18 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1)))
                     .getMethod("", int.class);
               ReflectionCache.methodCache.put(-2058747952, method);
            }
            // decodeKey is derived from keySeed through the reflected call on every decode; only
            // the Method is cached.
            decodeKey = (Integer)((Method)method).invoke(null, invokeArgs);
         } catch (Throwable thrown) {
            Throwable cause = thrown.getCause();
            if (cause != null) {
               throw cause;
            }
            throw thrown;
         }

         // reverseMode is assigned only in initDecodeState, where it is set true, so this branch
         // runs on each call after class initialization.
         if (reverseMode) {
            span.end = encodedBytes.length;
            char[] result = new char[span.end];
            span.start = 0;
            while (span.start < span.end) {
               // Reads the input from the last byte backwards, adds offset to index the mapped
               // table, then subtracts decodeKey. With three bytes, result[0] comes from byte 2
               // and result[2] from byte 0.
               result[span.start] = (char)(table[encodedBytes[span.end - 1 - span.start] + offset] - decodeKey);
               try {
                  // The same span is passed twice. This call is the only step in the loop that can
                  // move span.start toward span.end.
                  Object[] invokeArgs = {span, span};
                  Object method = ReflectionCache.methodCache.get(-397210164);
                  if (method == null) {
                     Class<?> owner = (Class<?>)ReflectionCache.resolveClass((ViewConfiguration.getTapTimeout()
                           >> 16) + 1634, (char)(1133 - ImageFormat.getBitsPerPixel(0)),
                           19 - Color.green(0));
                     byte seed = (byte)0;
                     Object[] methodName = new Object[1];
                     unpackBytes(seed, seed, (byte)(seed + 1), methodName);
                     method = owner.getMethod((String)methodName[0], Object.class, Object.class);
                     ReflectionCache.methodCache.put(-397210164, method);
                  }
                  ((Method)method).invoke(null, invokeArgs);
               } catch (Throwable thrown) {
                  Throwable cause = thrown.getCause();
                  if (cause != null) {
                     throw cause;
                  }
                  throw thrown;
               }
            }
            out[0] = new String(result);
            return;
         }

         if (forwardMode) {
            span.end = textChars.length;
            char[] result = new char[span.end];
            span.start = 0;
            while (span.start < span.end) {
               // Forward mode subtracts offset instead of adding it, and reads chars rather than
               // bytes.
               result[span.start] = (char)(table[textChars[span.end - 1 - span.start] - offset] - decodeKey);
               try {
                  Object[] invokeArgs = {span, span};
                  Object method = ReflectionCache.methodCache.get(-397210164);
                  if (method == null) {
                     int classIndex = 1634 - (ViewConfiguration.getTouchSlop() >> 8);
                     char classKey = (char)(ExpandableListView.getPackedPositionType(0L) + 1134);
                     float maxVolume = AudioTrack.getMaxVolume();
                     Class<?> owner = (Class<?>)ReflectionCache.resolveClass(classIndex, classKey,
                           (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                     byte seed = (byte)0;
                     Object[] methodName = new Object[1];
                     unpackBytes(seed, seed, (byte)(seed + 1), methodName);
                     method = owner.getMethod((String)methodName[0], Object.class, Object.class);
                     ReflectionCache.methodCache.put(-397210164, method);
                  }
                  ((Method)method).invoke(null, invokeArgs);
               } catch (Throwable thrown) {
                  Throwable cause = thrown.getCause();
                  if (cause != null) {
                     throw cause;
                  }
                  throw thrown;
               }
            }
            out[0] = new String(result);
            return;
         }

         // The codes fallback advances span.start itself instead of through reflection.
         span.end = codes.length;
         char[] result = new char[span.end];
         span.start = 0;
         while (span.start < span.end) {
            result[span.start] = (char)(table[codes[span.end - 1 - span.start] - offset] - decodeKey);
            span.start = span.start + 1;
         }
         out[0] = new String(result);
      } catch (Throwable thrown) {
         // Checked exceptions from the reflective steps leave the method unwrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown as is. The return type lets
      // callers write throw sneakyThrow(...), so the compiler treats the call site as a throw.
      throw (T)thrown;
   }

   static void initScrambleTable() {
      // A non-null table sends unpackBytes down its table-reading branch.
      scrambleTable = new byte[]{};
      scrambleOffset = 237;
   }

   // Rebuilds a reflective member name from the scramble table into out[0].
   private static void unpackBytes(int lengthSeed, short indexSeed, int valueSeed, Object[] out) {
      // The length starts at 1 - 4*lengthSeed and the index at 4*indexSeed + 4. For example, a
      // lengthSeed of 0 gives a length of 1, and a lengthSeed of -1 gives 5.
      int value = valueSeed * 5 + 98;
      int length = 1 - lengthSeed * 4;
      int index = indexSeed * 4 + 4;
      byte[] table = scrambleTable;
      byte[] result = new byte[length];
      int position = 0;
      int delta;
      if (table == null) {
         // Reached only if initScrambleTable has not run. Length becomes the first delta, the
         // index becomes the starting value, and the loop writes every byte.
         delta = length;
         value = index;
      } else {
         // The first byte is written before any table read. With a length of 1 the method returns
         // here without touching the table.
         result[position++] = (byte)value;
         if (position == length) {
            // The String(byte[], hibyte) constructor forms each char as hibyte<<8 plus the
            // unsigned byte, so 0 keeps chars in the 0-255 range.
            out[0] = new String(result, 0);
            return;
         }
         delta = table[index];
      }

      while (true) {
         // Each step advances the index, subtracts the current delta, writes a byte and then loads
         // the next delta from the table.
         index++;
         value -= delta;
         result[position++] = (byte)value;
         if (position == length) {
            break;
         }
         delta = table[index];
      }
      out[0] = new String(result, 0);
   }
}
