package it.galrivex.pos.stores;

/**
 * Holds no members.
 */
class MailingExecutorLifecycleHandler$1
{

}
