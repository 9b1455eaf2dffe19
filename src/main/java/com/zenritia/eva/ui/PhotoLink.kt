package com.zenritia.eva.ui

/** The "(photo <id>)" convention in chat text: ids() lists the referenced ids, strip() removes the markers. */
object PhotoLink {
  /**
   * Group 1 is either an id of 16–40 chars from letters, digits, '_' or '-', or the literal
   * "pending".
   */
  val RE = Regex("\\(photo ([A-Za-z0-9_-]{16,40}|pending)\\)")
  fun ids(text: String) = RE.findAll(text).map { it.groupValues[1] }.toList()
  /**
   * Trim removes whitespace left at the ends once a marker is cut out; inner double spaces stay.
   */
  fun strip(text: String) = text.replace(RE, "").trim()
}
