/*
 * Lists the user and privacy agreements, each pairing a lookup key with a Chinese display label,
 * and maps a key string back to its constant.
 */
package com.zentenex.shly.sft.tjgc.enum_

enum class AgreementType (var value: String, var desc: String) {

    /**
     * 用户协议
     */
    AGREEMENT_TYPE_USER("user_agreement", "用户协议"),

    /**
     * 隐私协议
     */
    AGREEMENT_TYPE_PRIVACY("privacy_agreement", "隐私协议");

    companion object {

        /**
         * Indexing syntax, e.g. AgreementType["privacy_agreement"], scans the constants in
         * declaration order; an unmatched or differently cased key yields null.
         */
        operator fun get(value: String): AgreementType? {
            return values().firstOrNull { value == it.value }
        }
    }
}
