package com.talvavex.vectrexmastery

// Default content type for TOC rows: none.
private object ChapterNavDefaultKey : (Stage) -> Any? { override fun invoke(item: Stage): Any? = null }
