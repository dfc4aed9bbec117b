/*
 * Keeps one shared list of current executors and a stack of saved lists so groups of requests can
 * be cancelled or rerun together. pushAllCurrentExecutors saves the current list and starts an
 * empty one, and pop restores the last saved list. Cancel and resume act only on the current list.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class solmeraHttpExecutorContainer {
    ArrayList<solmeraHttpExecutor> iCurrentExecutors;
    Stack<ArrayList<solmeraHttpExecutor>> iExecutorStack;
    Context iContext;

    //Singleton Instance
    private static solmeraHttpExecutorContainer sSolmeraHttpExecutorContainer = null;

    public static solmeraHttpExecutorContainer getInstance(Context aContext) {

        if (sSolmeraHttpExecutorContainer == null) {
            sSolmeraHttpExecutorContainer = new solmeraHttpExecutorContainer(aContext);
        }

        return sSolmeraHttpExecutorContainer;
    }


    private solmeraHttpExecutorContainer(Context aContext) {
        iCurrentExecutors = new ArrayList<solmeraHttpExecutor>();
        iExecutorStack = new Stack<ArrayList<solmeraHttpExecutor>>();
        iContext = aContext;
    }

    public void cancelExecutors() {
        for (solmeraHttpExecutor lExecutor : iCurrentExecutors) {
            lExecutor.cancelExecutor(iContext);
        }
    }

    public void resumeExecutors() {
        // Each executor in the list runs execute again, including those whose reply has already
        // arrived, unless removeExecutor took them out first.
        for (solmeraHttpExecutor lExecutor : iCurrentExecutors) {
            lExecutor.resumeExecutor(iContext);
        }
    }

    public void pushAllCurrentExecutors() {
        iExecutorStack.push(iCurrentExecutors);
        iCurrentExecutors =  new ArrayList<solmeraHttpExecutor>();

    }

    public void pop() {
        try {
            // The current list is dropped without cancelling its executors. On an empty stack the
            // exception is ignored, and the current list stays as it was.
            iCurrentExecutors = iExecutorStack.pop();

        } catch (EmptyStackException e) {

        }

    }

    public void addExecutor(solmeraHttpExecutor aExecutor) {
        iCurrentExecutors.add(aExecutor);
    }

    public void removeExecutor(solmeraHttpExecutor aExecutor) {
        iCurrentExecutors.remove(aExecutor);
    }
}
