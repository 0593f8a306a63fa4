package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.TranslucentFragment;

/**
 * The customer-service web page in OperateActivity (CustomerServiceLauncher).
 */
public class CustomerServiceFragment extends TranslucentFragment {
}
