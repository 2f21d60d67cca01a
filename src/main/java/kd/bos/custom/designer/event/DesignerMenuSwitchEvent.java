/*
 * Holds a cancel flag and a cancelMsg text that a handler of a designer menu switch can set to
 * stop the switch and say why.
 */
package kd.bos.custom.designer.event;

/**
 * 设计器菜单切换事件
 */
public class DesignerMenuSwitchEvent {

	private boolean cancel;
	private String cancelMsg;

	public boolean isCancel() {
		return this.cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMsg() {
		return this.cancelMsg;
	}

	public void setCancelMsg(String cancelMsg) {
		this.cancelMsg = cancelMsg;
	}

}
