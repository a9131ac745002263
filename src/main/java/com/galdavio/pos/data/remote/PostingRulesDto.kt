/*
 * Pairs the default accounts with the posting rules, received together in one reply.
 */
package com.galdavio.pos.data.remote

data class PostingRulesDto(val defaults: List<DefaultAccountDto>, val rules: List<PostingRuleDto>)
