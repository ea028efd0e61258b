/*
 * Applies the rules in the order given, each receiving the previous result; with no rules the
 * input is returned unchanged.
 */
package org.jetbrains.intdev.utils.email.normalize

public class LocalPartNormalizer(
    private vararg val normalizationRules: LocalPartNormalizationRule,
) {
    public fun normalize(localPart: String): String = normalizationRules.fold(localPart) { acc, rule ->
        rule.normalization(acc)
    }
}
