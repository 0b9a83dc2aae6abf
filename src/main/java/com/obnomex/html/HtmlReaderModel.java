package com.obnomex.html;

/**
 * Reader state for one issue, returned by createReader.
 */
public abstract class HtmlReaderModel
{
}
