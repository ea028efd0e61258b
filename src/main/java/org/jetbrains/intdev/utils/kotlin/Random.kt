package org.jetbrains.intdev.utils.kotlin

import java.util.Random

fun <E : Any?> Array<out Pair<Int, () -> E>>.randomAction(
    random: Random = RandomUtils.rand
): E =
    this.toList().randomAction(random)

fun <E : Any?> List<Pair<Int, () -> E>>.randomAction(
    random: Random = RandomUtils.rand
): E =
    this[randomActionIndex(this, random)].second()

fun <T : Any, E : Any?> T.randomAction(
    actions: Array<out Pair<Int, T.() -> E>>,
    random: Random = RandomUtils.rand
): E =
    this.randomAction(actions.toList(), random)

fun <T : Any, E : Any?> T.randomAction(
    actions: List<Pair<Int, T.() -> E>>,
    random: Random = RandomUtils.rand
): E =
    actions[randomActionIndex(actions, random)].second(this)

/**
 * Method which selects one of actions randomly by their weight
 * @param actions Pairs, where 1. field it's a weight of an action, 2. field - an action
 * @param random Instance of java.util.Random for generating random numbers
 * @return Index of one of [actions]
 */
private fun randomActionIndex(
    actions: List<Pair<Int, Any>>,
    random: Random
): Int {
    val totalNumber = actions.sumOf { it.first }
    // nextInt throws unless the weight sum is positive. The draw is 1..total.
    var randomNumber = random.nextInt(totalNumber) + 1
    var index = 0
    // Weights [2,3]: draws 1..2 pick index 0; draws 3..5 pick index 1. Zero-weight actions are
    // never picked.
    while (actions[index].first < randomNumber) {
        randomNumber -= actions[index].first
        index++
    }
    return index
}

/**
 * Function for randomly executing code with 50/50 probability
 */
fun <T : Any> ifRandomly(
        random: Random = RandomUtils.rand,
        body: () -> T
): T? {
    // Null also when body ran and returned null.
    return listOf(true, false).random(random).ifTrue(body)
}

/**
 * Standard Kotlin random implementation, which returns random element of it depending on [random].
 */
fun <T : Any> List<T>.random(random: Random = RandomUtils.rand): T {
    require(isNotEmpty())
    return this[random.nextInt(size)]
}

/**
 * Method for randomly choosing [subSize] elements from it (without repetition)
 * @param subSize number of elements in resulting list
 * @param random very important instance of java.util.Random, which plays main role in randomization
 * @return list of randomly selected elements from [this] (in the order they have in [this])
 */
fun <T : Any?> List<T>.randomSub(subSize: Int, random: Random = RandomUtils.rand): List<T> {
    // The loop ends because subSize never exceeds size. An empty list is rejected even when
    // subSize is 0.
    require(this.isNotEmpty() && this.size >= subSize)
    val indexes = HashSet<Int>()
    while (indexes.size < subSize) {
        indexes.add(random.nextInt(size))
    }
    val result = ArrayList<T>()
    // Sorting restores the source order of the picked elements.
    for (ind in indexes.sorted()) {
        result.add(this[ind])
    }
    return result
}
