/*
 * One converted sentence: the model's input ids and the tokens that they stand for, position by
 * position ([CLS], the word pieces, [SEP]); the ids may go on with padding where the tokens end.
 */
package com.evviren.viscuit.nlp.transformers

class Feature(val inputIds: IntArray, val tokens: Array<String>)
