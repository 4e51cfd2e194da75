/*
 * success and fail each set only their own fields. So message stays null after success, and data
 * keeps any earlier value after fail.
 */
package kd.drp.dpm.common.model.result;

import lombok.Getter;
import lombok.Setter;

/** A service result: data, or a message. */
@Getter
@Setter
public class ResultMessage<T> {
	private boolean success;
	private String message;
	private T data;

	public void success(T data) {
		this.success = true;
		this.data = data;
	}

	public void fail(String message) {
		this.success = false;
		this.message = message;
	}
}
