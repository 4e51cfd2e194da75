/*
 * Error message with its key.
 */
package kd.bos.entity.operate.result;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the kd.bos platform. */
@Getter
@Setter
public class OperateErrorInfo {
	private String message;
	private Object pkValue;
}
