/*
 * Empty marker type that ad listener interfaces such as R1CheckAdCompletion extend.
 */
package com.valdedex.engage.publisher;

public interface  R1EngageAdListener {
}
