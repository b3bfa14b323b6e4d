package com.syrevan.epub;

/**
 * Callbacks from the page curl. curlAvailable decides whether a curl in that direction may start.
 */
interface CurlListener
{
    void movedToLeft(); //when book is moved to left direction
    void movedToRight(); //when book is moved to right direction

    void moveCancelled();  //when book movement is cancelled
    void moveDone();   //when book movement ended successfuly

    boolean curlAvailable(boolean isLeft);
    void onFailedToMove(boolean isLeft);
}
