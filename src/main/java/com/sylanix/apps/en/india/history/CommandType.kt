/*
 * Four plain values with no data; their ordinals follow the declared order.
 */
package com.sylanix.apps.en.india.history

enum class CommandType { Title, Header, Paragraph, Image }
