/*
 * Lets Jackson read BaseRule values by picking the concrete rule class from the shape of the JSON.
 */
package com.jetbrains.ls.floating.access

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

object AccessRuleDeserializer : JsonDeserializer<BaseRule>() {
    override fun deserialize(jParser: JsonParser?, context: DeserializationContext?): BaseRule? {
        // Returns null when there is no parser or its codec is not an ObjectMapper.
        val mapper: ObjectMapper = jParser?.codec as? ObjectMapper ?: return null
        val jsonNode: JsonNode = mapper.readTree(jParser)
        // Any object with an ldap field becomes an LdapRule; all others become Rule.
        val ruleClass = if (jsonNode.has("ldap")) LdapRule::class.java else Rule::class.java
        return mapper.treeToValue(jsonNode, ruleClass)
    }

    override fun handledType(): Class<BaseRule> {
        return BaseRule::class.java
    }
}
