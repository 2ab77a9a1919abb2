/*
 * Receives Android GATT server callbacks for one peripheral session and passes them to a
 * PeripheralSession, mostly by posting tasks to a Scheduler. Connection changes, descriptor
 * writes, characteristic writes, notification results and MTU changes are posted as tasks to that
 * Scheduler, while service additions go straight to the optional callback. The Scheduler is held
 * weakly, so an event that arrives after it is gone is dropped without reaching the session. Write
 * requests that need a response are answered through the BluetoothGattServer given to setServer.
 * The companion object holds counters shared by every instance, plus string decoders that build
 * log messages and reflective method names through ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.Scheduler
import com.assaabloy.mobilekeys.api.ble.gatt.server.session.PeripheralSession
import com.selvarel.stream.CharIndex
import com.selvarel.stream.Slot

import java.lang.ref.WeakReference
import java.lang.reflect.Method

/**
 * Adapts server callbacks for deviceHandler; serviceAddedCallback may be null, in which case
 * onServiceAdded only runs the base class handler.
 */
class GattServerCallbacks(scheduler: Scheduler,
                          private val deviceHandler: PeripheralSession,
                          private val serviceAddedCallback: ((status: Int, service: BluetoothGattService) -> Unit)?)
  : BaseGattServerCallback() {

  // the logger factory is looked up reflectively through the shared method cache
  private val logger: Log4KeysLogger = try {
    // The factory method receives this class as its single argument, so the logger is tied to
    // GattServerCallbacks.
    val args = arrayOf<Any?>(GattServerCallbacks::class.java)
    // Methods are cached under fixed integer keys, so the class lookup and getMethod run only on a
    // cache miss.
    var method = ReflectionCache.cache.get(-697036319)
    if (method == null) {
      method = (ReflectionCache.resolveClass(752 - TextUtils.getOffsetBefore("", 0),
                                             (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                                             View.resolveSizeAndState(0, 0, 0) + 43) as Class<*>)
          .getMethod("", Class::class.java)
      // Storing the resolved Method lets later instances skip the reflective lookup.
      ReflectionCache.cache.put(-697036319, method)
    }
    (method as Method).invoke(null, *args) as Log4KeysLogger
  } catch (e: Throwable) {
    // Reflection wraps the factory's failure in an InvocationTargetException, so its cause is
    // rethrown to surface the original exception; construction fails if the logger cannot be
    // obtained.
    throw e.cause ?: e
  }
  /**
   * A WeakReference keeps these callbacks from holding the scheduler alive; every handler checks
   * get() and skips posting when it returns null.
   */
  private val ownerRef = WeakReference(scheduler)
  /**
   * Stays null until setServer is called, and sendResponse sends nothing while it is null.
   */
  private var server: BluetoothGattServer? = null

  /**
   * Only newState is forwarded; status is passed to the base class but not to the session.
   */
  override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
    super.onConnectionStateChange(device, status, newState)

    val scheduler = ownerRef.get()
    if (scheduler != null) {
      // handleConnectionState runs later as a scheduler task, not on the thread that delivered the
      // callback.
      scheduler.post { handleConnectionState(newState, this, device) }
      val posted = guardState + 81
      guardCounter = posted % 128
      if (posted % 2 == 0) {
        throw NullPointerException()
      }
      return
    }
    val missing = guardState + 1
    guardCounter = missing % 128
    if (missing % 2 == 0) {
      throw NullPointerException()
    }
  }

  /**
   * Must be called before any write request with responseNeeded set arrives, or those requests
   * receive no response from this class.
   */
  fun setServer(server: BluetoothGattServer) {
    val step = guardCounter + 15
    guardState = step % 128
    this.server = server
    val after = guardCounter + 95
    guardState = after % 128
  }

  /**
   * Classifies the written value by comparing it against the platform's enable and disable
   * notification byte arrays, notifies the session through the scheduler, then answers the request
   * if one is required.
   */
  override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int,
                                        descriptor: BluetoothGattDescriptor, preparedWrite: Boolean,
                                        responseNeeded: Boolean, offset: Int, value: ByteArray) {
    val step = guardState + 23
    guardCounter = step % 128
    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)
    // contentEquals compares array contents, so a value equal to ENABLE_NOTIFICATION_VALUE matches
    // even though it is a different array instance.
    val enabled = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(value)
    if (step % 2 == 0) {
      val trap = 73 / 0
    }

    // Any value matching neither constant, such as an indication enable, reaches neither branch
    // but is still answered below when responseNeeded is set.
    if (enabled) {
      val builder = StringBuilder()
      val key = 41801 - View.resolveSize(0, 0)
      val decoded = arrayOfNulls<Any>(1)
      // The key is derived at run time, and the decoded text becomes the log prefix that the
      // device is appended to.
      decodeKeyed("", key, decoded)
      logger.debug(builder.append((decoded[0] as String).intern()).append(device).toString())
      val scheduler = ownerRef.get()
      // On enable, the session learns of the subscription only when the task runs, after this
      // callback has returned.
      scheduler?.post { dispatchNotificationEnabled(this, device, descriptor) }
    } else if (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.contentEquals(value)) {
      val builder = StringBuilder()
      val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      // The sign of elapsedRealtimeNanos maps to -1, 0 or 1 and is added to the base key before
      // decoding.
      val key = (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 1481096794
      val mask = (TextUtils.indexOf("", "") + 24193).toChar()
      val decoded = arrayOfNulls<Any>(1)
      decodeMixed("", "", key, mask, "", decoded)
      logger.debug(builder.append((decoded[0] as String).intern()).append(device).toString())
      val scheduler = ownerRef.get()

      // With no scheduler the disable event is logged but not passed to the session.
      if (scheduler != null) {
        val posted = guardState + 1
        guardCounter = posted % 128
        if (posted % 2 == 0) {
          // Both parity branches post the same unsubscribe task, so the session sees the disable
          // either way.
          scheduler.post { dispatchNotificationDisabled(this, device) }
          throw NullPointerException()
        }
        scheduler.post { dispatchNotificationDisabled(this, device) }
        val after = guardState + 107
        guardCounter = after % 128
      }
    }

    // The written value is stored on the descriptor before the reply, and the reply echoes it;
    // offset and preparedWrite are not examined.
    if (responseNeeded) {
      descriptor.setValue(value)
      sendResponse(device, requestId, value)
      val after = guardCounter + 63
      guardState = after % 128
    }
    val end = guardState + 51
    guardCounter = end % 128
    if (end % 2 == 0) {
      throw NullPointerException()
    }
  }

  /**
   * Forwards the raw written bytes to the session through dispatchCharacteristicWrite and answers
   * with the same bytes when a response is needed; the characteristic object itself is not updated
   * here.
   */
  override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int,
                                            characteristic: BluetoothGattCharacteristic,
                                            preparedWrite: Boolean, responseNeeded: Boolean,
                                            offset: Int, value: ByteArray) {
    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
    val scheduler = ownerRef.get()
    if (scheduler != null) {
      val posted = guardState + 63
      guardCounter = posted % 128
      if (posted % 2 == 0) {
        // The lambda uses the labelled this because it refers to the outer instance the dispatch
        // helpers expect.
        scheduler.post { dispatchCharacteristicWrite(this@GattServerCallbacks, device, value) }
        val trap = 83 / 0
      } else {
        scheduler.post { dispatchCharacteristicWrite(this@GattServerCallbacks, device, value) }
      }
    }

    // The response is sent immediately on the callback thread, possibly before the posted task has
    // delivered the data to the session.
    if (responseNeeded) {
      sendResponse(device, requestId, value)
    }
    val end = guardState + 55
    guardCounter = end % 128
  }

  // this method is called when Bluetooth device present response expectation (response needed == true)
  private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
    // Logs a decoded message first, then replies through the stored server.
    val step = guardState + 109
    guardCounter = step % 128
    val key = Color.blue(0)
    val mask = (Color.blue(0) + 36040).toChar()
    val decoded = arrayOfNulls<Any>(1)
    decodeMixed("", "", key, mask, "", decoded)
    logger.debug((decoded[0] as String).intern())

    // Copying the field into a local makes the null check and the call use the same reference.
    val server = this.server
    if (server != null) {
      // Every reply reports GATT_SUCCESS with offset 0 and echoes the written value, whatever the
      // request's own offset was.
      server.sendResponse(device, requestId,
                          BluetoothGatt.GATT_SUCCESS,  // status
                          0, // offset
                          value) // value (optional)
      val after = guardState + 91
      guardCounter = after % 128
      if (after % 2 == 0) {
        val trap = 49 / 0
      }
    }
  }

  /**
   * Posts the notification status to the session; dispatchNotificationSent decides between the
   * success and failure handling.
   */
  override fun onNotificationSent(device: BluetoothDevice, status: Int) {
    val step = guardState + 67
    guardCounter = step % 128
    super.onNotificationSent(device, status)

    val scheduler = ownerRef.get()
    if (scheduler != null) {
      val posted = guardCounter + 45
      guardState = posted % 128
      if (posted % 2 != 0) {
        // Both parity branches post the same task, so the status reaches the session in either
        // case.
        scheduler.post { dispatchNotificationSent(status, this, device) }
        val trap = 70 / 0
      } else {
        scheduler.post { dispatchNotificationSent(status, this, device) }
      }
      val after = guardCounter + 5
      guardState = after % 128
      return
    }
    val missing = guardCounter + 95
    guardState = missing % 128
    if (missing % 2 != 0) {
      throw NullPointerException()
    }
  }

  /**
   * Runs the optional callback synchronously on the calling thread instead of posting it, so it
   * sees the status and service immediately.
   */
  override fun onServiceAdded(status: Int, service: BluetoothGattService) {
    val step = guardState + 47
    guardCounter = step % 128
    super.onServiceAdded(status, service)
    val callback = serviceAddedCallback
    if (callback != null) {
      callback.invoke(status, service)
      val after = guardState + 101
      guardCounter = after % 128
      return
    }
    val missing = guardCounter + 103
    guardState = missing % 128
  }

  /**
   * Posts the new MTU to the session through dispatchMtuChanged; the value is not stored in this
   * class.
   */
  override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
    val step = guardCounter + 25
    guardState = step % 128
    val scheduler = ownerRef.get()
    if (step % 2 != 0) {
      val trap = 11 / 0
    }
    if (scheduler != null) {
      scheduler.post { dispatchMtuChanged(this, mtu, device) }
      val after = guardState + 1
      guardCounter = after % 128
      return
    }
    val missing = guardCounter + 113
    guardState = missing % 128
    if (missing % 2 != 0) {
      throw NullPointerException()
    }
  }

  /**
   * Everything here is static, so the counters and decoder constants are shared by all
   * GattServerCallbacks instances.
   */
  companion object {
    /**
     * Holds the byte table decodeName adds from, and the seed its callers mask to choose the name
     * arguments; both are set by initNameTable.
     */
    private var nameBytes: ByteArray? = null
    private var nameSeed = 0

    /**
     * Runs as part of companion initialisation, in declaration order, so the name table is filled
     * before any decoder can run.
     */
    init {
      initNameTable()
    }

    // counters shared by the string decoders
    private var decodeState = 0
    /**
     * Read and updated modulo 128 by decodeKeyed and decodeMixed; their parity picks which branch
     * those decoders take.
     */
    private var decodeCounter = 1

    // counters shared by the callbacks; their parity selects the throwing branches
    private var guardState = 0
    /**
     * Updated modulo 128 by the callbacks and dispatch helpers on nearly every call; the pair is
     * not synchronised across threads.
     */
    private var guardCounter = 1

    /**
     * Constants folded into decoded characters: keyedMask is used by decodeKeyed, and the three
     * mix values are combined with the cipher characters in decodeMixed.
     */
    private var keyedMask = -3050909496954334858L
    private var mixChar = '\ue119'
    private var mixInt = -258088679
    private var mixLong = -6176419491532627285L

    // routes the packed arguments to the MTU or the write handler
    @JvmStatic
    fun dispatch(args: Array<Any?>, selector: Int, offset: Int, salt: Int): Any? {
      // Combines selector, offset and salt in a fixed arithmetic and bitwise expression; a result
      // other than 1 routes to dispatchMtu, exactly 1 routes to dispatchWrite. The two handlers
      // read different argument layouts, [callbacks, mtu, device] and [callbacks, device, value],
      // so each caller's constants must select the handler matching the array it packs.
      val notOffset = offset.inv()
      val notSelector = selector.inv()
      val notSalt = salt.inv()
      return if (selector * 495 + offset * -493 + (selector or notOffset) * -988 + (offset or notSelector or notSalt) * 494 +
          ((selector or offset).inv() or ((notSalt or offset).inv() or (notOffset or notSelector).inv())) * 494 != 1)
        dispatchMtu(args) else dispatchWrite(args)
    }

    /**
     * Removes the device's subscription from the session; both parity branches call unsubscribe
     * before anything else.
     */
    private fun dispatchNotificationDisabled(callbacks: GattServerCallbacks, device: BluetoothDevice) {
      val step = guardCounter + 101
      guardState = step % 128
      if (step % 2 == 0) {
        callbacks.deviceHandler.unsubscribe(device)
        val after = guardCounter + 105
        guardState = after % 128
        return
      }
      callbacks.deviceHandler.unsubscribe(device)
      throw NullPointerException()
    }

    /**
     * Reports the descriptor write to the session first, then calls PeripheralSession.dispatch
     * with the session and device packed into a two-element array.
     */
    private fun dispatchNotificationEnabled(callbacks: GattServerCallbacks, device: BluetoothDevice,
                                            descriptor: BluetoothGattDescriptor) {
      val step = guardCounter + 21
      guardState = step % 128
      callbacks.deviceHandler.onDescriptorWrite(device, descriptor)
      val args = arrayOfNulls<Any>(2)
      args[0] = callbacks.deviceHandler
      args[1] = device
      // The session's identity hash is passed as the last argument, and the same selector and
      // offset pair is used for a successful notification below.
      PeripheralSession.dispatch(args, 1965447615, -1965447614, System.identityHashCode(callbacks.deviceHandler))
      if (step % 2 != 0) {
        val trap = 34 / 0
      }
      val after = guardState + 45
      guardCounter = after % 128
    }

    /**
     * Unpacks the array built by dispatchCharacteristicWrite; index 0 must be the callbacks, 1 the
     * device and 2 the bytes, or the casts fail.
     */
    private fun dispatchWrite(args: Array<Any?>): Any? {
      val callbacks = args[0] as GattServerCallbacks
      val device = args[1] as BluetoothDevice
      val value = args[2] as ByteArray
      val step = guardCounter + 23
      guardState = step % 128
      // The bytes reach the session unchanged; splitting or reassembly is left to onDataReceived.
      callbacks.deviceHandler.onDataReceived(device, value)
      val after = guardState + 115
      guardCounter = after % 128
      if (after % 2 == 0) {
        throw NullPointerException()
      }
      return null
    }

    private fun dispatchCharacteristicWrite(callbacks: GattServerCallbacks, device: BluetoothDevice, value: ByteArray) {
      // The salt is the current time truncated to Int, so it differs from call to call.
      dispatch(arrayOf<Any?>(callbacks, device, value), 1715153649, -1715153648, System.currentTimeMillis().toInt())
    }

    /**
     * Called on the scheduler with the status from onNotificationSent.
     */
    private fun dispatchNotificationSent(status: Int, callbacks: GattServerCallbacks,
                                         device: BluetoothDevice) {
      val step = guardCounter + 25
      guardState = step % 128
      // Only GATT_SUCCESS informs the session; any other status is only logged together with its
      // value.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        val sent = guardCounter + 119
        guardState = sent % 128
        val args = arrayOfNulls<Any>(2)
        args[0] = callbacks.deviceHandler
        args[1] = device
        PeripheralSession.dispatch(args, 1965447615, -1965447614, System.identityHashCode(callbacks.deviceHandler))
        if (sent % 2 == 0) {
          return
        }
        throw NullPointerException()
      }
      val key = -1403110463 - TextUtils.indexOf("", "", 0, 0)
      val mask = (View.MeasureSpec.getSize(0) + 64762).toChar()
      val decoded = arrayOfNulls<Any>(1)
      decodeMixed("", "", key, mask, "", decoded)
      callbacks.logger.debug((decoded[0] as String).intern(), status)
    }

    private fun dispatchMtuChanged(callbacks: GattServerCallbacks, mtu: Int, device: BluetoothDevice) {
      // The mtu is passed both inside the array and as the salt.
      dispatch(arrayOf<Any?>(callbacks, mtu, device), 1759720692, -1759720692, mtu)
    }

    /**
     * Unpacks [callbacks, mtu, device], logs the new MTU, then forwards it to the session.
     */
    private fun dispatchMtu(args: Array<Any?>): Any? {
      val forward = arrayOfNulls<Any>(3)
      val callbacks = args[0] as GattServerCallbacks
      // The MTU arrives boxed in an Any array, so it is read back as a Number and converted to
      // Int.
      val mtu = (args[1] as Number).toInt()
      val device = args[2] as BluetoothDevice
      val builder = StringBuilder()
      val key = (android.os.Process.myPid() shr 22) - 712667031
      val mask = (ImageFormat.getBitsPerPixel(0) + 1).toChar()
      val decoded = arrayOfNulls<Any>(1)
      decodeMixed("", "", key, mask, "", decoded)
      callbacks.logger.debug(builder.append((decoded[0] as String).intern()).append(mtu).toString())
      // The forwarded array order is [session, device, mtu], unlike the incoming [callbacks, mtu,
      // device], so the two layouts must not be swapped.
      forward[0] = callbacks.deviceHandler
      forward[1] = device
      forward[2] = mtu
      PeripheralSession.dispatch(forward, -1698274609, 1698274609, mtu)
      val after = guardState + 115
      guardCounter = after % 128
      if (after % 2 == 0) {
        throw NullPointerException()
      }
      return null
    }

    private fun handleConnectionState(newState: Int, callbacks: GattServerCallbacks,
                                      device: BluetoothDevice) {
      val step = guardState + 93
      guardCounter = step % 128
      // Only fully connected and fully disconnected states reach the session; connecting and
      // disconnecting fall through the when without effect.
      when (newState) {
        BluetoothProfile.STATE_DISCONNECTED -> {
          callbacks.deviceHandler.disconnect(device)
        }
        BluetoothProfile.STATE_CONNECTED -> {
          callbacks.deviceHandler.onConnect(device)
          val after = guardCounter + 51
          guardState = after % 128
        }
      }
    }

    // decodes a string whose characters are transformed with a numeric key
    private fun decodeKeyed(source: String?, key: Int, out: Array<Any?>) {
      val chars: CharArray?
      if (source != null) {
        val step = decodeCounter + 15
        decodeState = step % 128
        if (step % 2 != 0) {
          source.toCharArray()
          throw NullPointerException()
        }
        // The parity of decodeCounter + 11 decides, per character, whether the long is divided by
        // the mask combination or xored with it.
        chars = source.toCharArray()
      } else {
        chars = null
      }
      val slot = Slot()
      slot.seed = key
      val length = chars!!.size
      val values = LongArray(length)
      slot.index = 0
      // The loop condition reads slot.index, which this method never increments itself; it relies
      // on the reflective call that takes the Slot twice.
      while (slot.index < chars.size) {
        val step = decodeCounter + 11
        decodeState = step % 128
        val position = slot.index
        val current = chars[slot.index]
        if (step % 2 != 0) {
          val longValue = try {
            val args = arrayOf<Any?>(current.code, slot, slot)
            var method = ReflectionCache.cache.get(-810763621)
            if (method == null) {
              val type = ReflectionCache.resolveClass(TextUtils.indexOf("", "") + 1008,
                                                      (62684 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                                                      18 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)) as Class<*>
              val low: Byte = 0
              val high: Byte = low
              val name = arrayOfNulls<Any>(1)
              decodeName(low, high.toInt(), high, name)
              method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
              ReflectionCache.cache.put(-810763621, method)
            }
            (method as Method).invoke(null, *args) as Long
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
          // The divisor is keyedMask ORed with a fixed 64-bit constant, applied to the value the
          // reflective call returned.
          values[position] = longValue / (keyedMask or 0xfaa7149655534266uL.toLong())
          try {
            val args = arrayOf<Any?>(slot, slot)
            var method = ReflectionCache.cache.get(-276662121)
            if (method == null) {
              val first = -16776138 - Color.rgb(0, 0, 0)
              val second = TextUtils.getOffsetAfter("", 0).toChar()
              val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
              val type = ReflectionCache.resolveClass(first, second,
                                                      (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1) + 18) as Class<*>
              // The masked nameSeed and that value minus 2 are handed to decodeName as the first
              // and offset and count arguments for this method name.
              val low = (nameSeed and 6).toByte()
              val high = (low - 2).toByte()
              val name = arrayOfNulls<Any>(1)
              decodeName(low, high.toInt(), high, name)
              method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
              ReflectionCache.cache.put(-276662121, method)
            }
            (method as Method).invoke(null, *args)
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
        } else {
          val longValue = try {
            val args = arrayOf<Any?>(current.code, slot, slot)
            var method = ReflectionCache.cache.get(-810763621)
            if (method == null) {
              val first = (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 1008
              val second = ((ViewConfiguration.getDoubleTapTimeout() shr 16) + 62684).toChar()
              val complexToFloat = TypedValue.complexToFloat(0)
              val type = ReflectionCache.resolveClass(first, second,
                                                      (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 18) as Class<*>
              val low: Byte = 0
              val high: Byte = low
              val name = arrayOfNulls<Any>(1)
              decodeName(low, high.toInt(), high, name)
              method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
              ReflectionCache.cache.put(-810763621, method)
            }
            (method as Method).invoke(null, *args) as Long
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
          // The other branch xors with keyedMask xor the same constant instead of dividing.
          values[position] = longValue xor (keyedMask xor 0xfaa7149655534266uL.toLong())
          try {
            val args = arrayOf<Any?>(slot, slot)
            var method = ReflectionCache.cache.get(-276662121)
            if (method == null) {
              val type = ReflectionCache.resolveClass(1078 - View.combineMeasuredStates(0, 0),
                                                      Color.alpha(0).toChar(),
                                                      19 - TextUtils.getOffsetBefore("", 0)) as Class<*>
              val low = (nameSeed and 6).toByte()
              val high = (low - 2).toByte()
              val name = arrayOfNulls<Any>(1)
              decodeName(low, high.toInt(), high, name)
              method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
              ReflectionCache.cache.put(-276662121, method)
            }
            (method as Method).invoke(null, *args)
          } catch (e: Throwable) {
            throw e.cause ?: e
          }
        }
      }
      val decoded = CharArray(length)
      slot.index = 0
      // The second pass reuses the Slot and the same reflective step to move through values,
      // narrowing each long to a Char.
      while (slot.index < chars.size) {
        decoded[slot.index] = values[slot.index].toInt().toChar()
        try {
          val args = arrayOf<Any?>(slot, slot)
          var method = ReflectionCache.cache.get(-276662121)
          if (method == null) {
            val maxVolume = AudioTrack.getMaxVolume()
            val type = ReflectionCache.resolveClass(1079 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                                                    (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                                                    AndroidCharacter.getMirror('0').code - 29) as Class<*>
            val low = (nameSeed and 6).toByte()
            val high = (low - 2).toByte()
            val name = arrayOfNulls<Any>(1)
            decodeName(low, high.toInt(), high, name)
            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
            ReflectionCache.cache.put(-276662121, method)
          }
          (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
      }
      // The result is passed back through out[0] rather than returned.
      out[0] = String(decoded)
    }

    // decodes a string mixed with a state table and a key table
    private fun decodeMixed(tableText: String?, stateText: String?, shift: Int, mask: Char, cipherText: String?,
                            out: Array<Any?>) {
      val step = decodeCounter + 35
      decodeState = step % 128
      val cipher: CharArray?
      if (step % 2 != 0) {
        val trap = 25 / 0
        cipher = cipherText?.toCharArray()
      } else {
        cipher = cipherText?.toCharArray()
      }
      val stateChars: CharArray?
      if (stateText != null) {
        val keyStep = decodeCounter + 119
        decodeState = keyStep % 128
        stateChars = stateText.toCharArray()
        if (keyStep % 2 != 0) {
          val trap = 77 / 0
        }
      } else {
        stateChars = null
      }
      val tableChars = tableText?.toCharArray()
      val index = CharIndex()
      val stateLength = stateChars!!.size
      val state = CharArray(stateLength)
      val tableLength = tableChars!!.size
      val table = CharArray(tableLength)
      // The copies are modified in place, so the input strings are never touched.
      System.arraycopy(stateChars, 0, state, 0, stateLength)
      System.arraycopy(tableChars, 0, table, 0, tableLength)
      state[0] = (state[0].code xor mask.code).toChar()
      table[2] = (table[2].code + shift).toChar()
      val cipherLength = cipher!!.size
      val result = CharArray(cipherLength)
      index.position = 0
      // Each step obtains two table positions from reflective calls on index, updates
      // table[second] and state[second], then xors the cipher character with state[second] and
      // three constant-derived terms.
      while (index.position < cipherLength) {
        val loopStep = decodeState + 27
        decodeCounter = loopStep % 128
        val first = try {
          var method = ReflectionCache.cache.get(386230242)
          if (method == null) {
            val type = ReflectionCache.resolveClass(2126 - View.resolveSize(0, 0),
                                                    (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                                                    View.combineMeasuredStates(0, 0) + 19) as Class<*>
            val low = (nameSeed and 5).toByte()
            val high = (low - 1).toByte()
            val name = arrayOfNulls<Any>(1)
            decodeName(low, high.toInt(), high, name)
            method = type.getMethod(name[0] as String, Any::class.java)
            ReflectionCache.cache.put(386230242, method)
          }
          (method as Method).invoke(null, index) as Int
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        val second = try {
          var method = ReflectionCache.cache.get(-1684721868)
          if (method == null) {
            method = (ReflectionCache.resolveClass(TextUtils.indexOf("", '0', 0, 0) + 974,
                                                   (36902 - ExpandableListView.getPackedPositionGroup(0L)).toChar(),
                                                   16 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)) as Class<*>)
                .getMethod("", Any::class.java)
            ReflectionCache.cache.put(-1684721868, method)
          }
          (method as Method).invoke(null, index) as Int
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        // The state position cycles with period 4; for example position 5 reads state[1], so state
        // needs four characters once the cipher is longer than three.
        val product = state[index.position % 4].code * 32718
        val tableChar = table[first]
        try {
          val args = arrayOf<Any?>(index, product, tableChar.code)
          var method = ReflectionCache.cache.get(-1527941699)
          if (method == null) {
            val type = ReflectionCache.resolveClass(1726 - TextUtils.getOffsetBefore("", 0),
                                                    (TextUtils.lastIndexOf("", '0', 0, 0) + 839).toChar(),
                                                    17 - View.combineMeasuredStates(0, 0)) as Class<*>
            // These masks and offsets differ from decodeKeyed's, so each reflective method name is
            // built from its own pair of derived bytes.
            val low = (nameSeed and 7).toByte()
            val high = (low - 3).toByte()
            val name = arrayOfNulls<Any>(1)
            decodeName(low, high.toInt(), high, name)
            method = type.getMethod(name[0] as String, Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            ReflectionCache.cache.put(-1527941699, method)
          }
          (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        val secondProduct = state[second].code * 32718
        val secondChar = table[first]
        val charValue = try {
          val args = arrayOf<Any?>(secondProduct, secondChar.code)
          var method = ReflectionCache.cache.get(-201115866)
          if (method == null) {
            method = (ReflectionCache.resolveClass((ViewConfiguration.getFadingEdgeLength() shr 16) + 905,
                                                   (ExpandableListView.getPackedPositionGroup(0L) + 25708).toChar(),
                                                   17 - Color.argb(0, 0, 0, 0)) as Class<*>)
                .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            ReflectionCache.cache.put(-201115866, method)
          }
          (method as Method).invoke(null, *args) as Char
        } catch (e: Throwable) {
          throw e.cause ?: e
        }
        table[second] = charValue
        state[second] = index.current
        // Each term is xored as a long and narrowed to Int before the final Char, so only the low
        // 16 bits of the combination survive.
        result[index.position] = (cipher[index.position].code.toLong() xor state[second].code.toLong() xor
            (mixLong xor 0xa06c311cf09de119uL.toLong()) xor
            (mixInt.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toLong() xor
            (mixChar.code.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toChar().code.toLong()).toInt().toChar()
        index.position++
      }
      val decoded = String(result)
      val endStep = decodeState + 1
      decodeCounter = endStep % 128
      out[0] = decoded
    }

    /**
     * Fills the companion's name table and seed before any name is decoded.
     */
    private fun initNameTable() {
      nameBytes = byteArrayOf()
      nameSeed = 59
    }

    // decodes a reflective method name from the name table
    private fun decodeName(first: Byte, offset: Int, count: Byte, out: Array<Any?>) {
      var value = first * 2 + 102
      val table = nameBytes
      var index = 3 - offset * 3
      val last = count * 2
      val bytes = ByteArray(last + 1)
      var position: Int
      // With no table, last is added to the start value; the loop still reaches table!! whenever
      // last is above zero.
      if (table == null) {
        value += last
        position = 0
      } else {
        position = 0
      }
      while (true) {
        index++
        bytes[position] = value.toByte()
        val next = position + 1
        // The check comes after the write, so position last is written and the method returns
        // without reading the table again.
        if (position == last) {
          out[0] = String(bytes, Charsets.ISO_8859_1)
          return
        }
        value += table!![index]
        position = next
      }
    }
  }
}
