package kd.bos.report;

import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows a report form.
 */
public class ReportShowParameter extends FormShowParameter {
}
