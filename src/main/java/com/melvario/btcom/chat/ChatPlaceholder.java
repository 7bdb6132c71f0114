/*
 * An empty package-private class with no fields or methods.
 */
package com.melvario.btcom.chat;

class ChatPlaceholder {
}
