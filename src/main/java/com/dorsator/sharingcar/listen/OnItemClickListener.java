package com.dorsator.sharingcar.listen;

public interface OnItemClickListener {
    /**
     * 删除操作
     * @param position  位置
     */
    void onDeleteClick(int position);
}
