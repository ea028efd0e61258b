/*
 * Records which user names were seen with which IPs and which product counter keys, in three maps
 * filled by apply and merged by addFrom. The maps are hidden from JSON, and the three SO
 * properties expose them as lists of pairs. Their setters add into the existing sets rather than
 * replacing the maps. The companion holds one global enabled flag.
 */
package com.jetbrains.ls.floating.reporting

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.ls.floating.reporting.Serialization.HashMapSerializationObject
import com.jetbrains.ls.floating.reporting.Serialization.PairSerializationObject

class UsersAndIps {
  @JsonIgnore
  val userNameToProductKeys: MutableMap<String, HashSet<ProductCounterKey>> = HashMap()

  @JsonIgnore
  val userNameToIps: MutableMap<String, HashSet<String>> = HashMap()

  @JsonIgnore
  val ipToUserNames: MutableMap<String, HashSet<String>> = HashMap()

  /**
   * The getter copies each set into a list. The setter merges, so applying it twice accumulates
   * entries. A null item list is skipped, but a null key or value throws.
   */
  var ipToUserNamesSO: HashMapSerializationObject<String, List<String>>
    get() = HashMapSerializationObject.create(ipToUserNames.entries.map { (k, v) ->
      PairSerializationObject.create(k, v.toList())
    })
    set(value) {
      value.getItems()?.forEach { pair ->
        val key = pair.key!!.intern()
        val values = ipToUserNames.getOrPut(key) { HashSet() }
        pair.value!!.forEach { values += it.intern() }
      }
    }

  var userNameToKeySO: HashMapSerializationObject<String, List<CounterKey>>
    get() = HashMapSerializationObject.create(userNameToProductKeys.entries.map { (k, v) ->
      PairSerializationObject.create(k, v.toList())
    })
    set(value) {
      value.getItems()?.forEach { pair ->
        val keys = pair.value!!.filterIsInstance<ProductCounterKey>()
        if (keys.isNotEmpty()) {
          val key = pair.key!!.intern()
          val values = userNameToProductKeys.getOrPut(key) { HashSet() }
          values += keys
        }
      }
    }

  var userNameToIpSO: HashMapSerializationObject<String, List<String>>
    get() = HashMapSerializationObject.create(userNameToIps.entries.map { (k, v) ->
      PairSerializationObject.create(k, v.toList())
    })
    set(value) {
      value.getItems()?.forEach { pair ->
        val key = pair.key!!.intern()
        val values = userNameToIps.getOrPut(key) { HashSet() }
        pair.value!!.forEach { values += it.intern() }
      }
    }

  /**
   * Product keys are stored only if at least one is a ProductCounterKey, while the user and IP
   * pairing is always recorded in both directions.
   */
  fun apply(userName: String, ip: String, keys: Iterable<CounterKey>) {
    keys
      .filterIsInstance<ProductCounterKey>()
      .takeIf { it.isNotEmpty() }
      ?.let {
        userNameToProductKeys.getOrPut(userName) { HashSet() }
          .addAll(it)
      }

    // Only the set elements are interned here, not the map keys.
    userNameToIps.getOrPut(userName) { HashSet() }.add(ip.intern())
    ipToUserNames.getOrPut(ip) { HashSet() }.add(userName.intern())
  }

  fun clear() {
    userNameToProductKeys.clear()
    userNameToIps.clear()
    ipToUserNames.clear()
  }

  /**
   * Copies src into fresh sets owned by this instance, so no set is shared with src, and returns
   * this.
   */
  fun addFrom(src: UsersAndIps): UsersAndIps {
    src.userNameToProductKeys.forEach { (k, v) ->
      userNameToProductKeys.getOrPut(k) { HashSet() }.addAll(v)
    }
    src.userNameToIps.forEach {
      userNameToIps.getOrPut(it.key) { HashSet() }.addAll(it.value)
    }
    src.ipToUserNames.forEach {
      ipToUserNames.getOrPut(it.key) { HashSet() }.addAll(it.value)
    }
    return this
  }

  companion object {
    @JvmStatic
    var enabled = true

    @JvmStatic
    val isDisabled: Boolean
      get() = !enabled
  }
}
