package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.CancelableRunnable;
import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.call.TimeoutListener;
import com.melvario.btcom.phone.call.TimeoutTask;
import com.melvario.btcom.phone.call.VibrateTask;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents the phone state when a call is being received.
 * <p>
 * This state waits on a user response (accept or reject) and exchanges
 * the answer with the other side.
 */
public class AcceptCallState extends CallState {

    /**
     * Times out the wait for a user response: an unanswered call is rejected.
     */
    private final TimeoutTask responseTimer = new TimeoutTask(30 * 1000L, new TimeoutListener() {
        public void onTimeout(CancelableRunnable timedOutRunnable) {
            setUserResponse(1);
        }

        public void onCancelled(CancelableRunnable cancelledRunable) {
        }
    });

    /**
     * Holds -1 until the user picks: 0 accepts, 1 rejects.
     */
    private final AtomicInteger userResponse = new AtomicInteger(-1);

    public AcceptCallState(HandShakeRunnable r) {
        super(r);
    }

    /**
     * The user should call this with the value the user chose, so we know
     * what our response to the other user should be.
     */
    public void setUserResponse(int userResponse) {
        HandShakeRunnable.log(tag, "setUserResponse : " + userResponse);
        this.userResponse.set(userResponse);
    }

    @Override
    public CallState process() throws IOException {
        HandShakeRunnable.log(tag, "Executing...");
        TerminalState result = null;
        if (session.getAction().getContact() != null) {
            session.getOwner().getMessageHandler().sendObjectMessage(0, session.getAction());
            HandShakeRunnable.log(tag, "shouldAcceptCall is true");

            // Started before the wait loop so a user who never answers does not block the
            // handshake forever.
            connection.startTask(responseTimer);
            /*
             * At this point, We need to notify the user that there's an
             * incoming call.
             * The user eventually clicks 'Accept Call' or 'Reject Call'
             */
            final VibrateTask async = new VibrateTask(session.getContext());
            connection.runNow(async);

            // Block until user responds
            HandShakeRunnable.log(tag, "Waiting for user response...");
            // Reads the other side's reply concurrently so either party can answer first.
            Future<Integer> reply = session.getChannel().readIntAsync();
            // Polls every 100 ms until the user answers or the remote reply arrives, whichever
            // comes first.
            while (userResponse.get() == -1 && !reply.isDone()) {
                connection.sleep(100);
            }
            // Both tasks end before the answer is examined, so ringing stops on every path past
            // the loop.
            connection.completeTask(responseTimer);
            connection.completeTask(async);

            // If the remote side answered first its value is only logged and the call ends with a
            // null result.
            if (reply.isDone()) {
                Integer answer = session.getChannel().getResult(reply);
                HandShakeRunnable.log(tag, "OTHER user responded before user: " + answer);
            } else {
                switch (userResponse.get()) {
                case -1:
                    // Reached if the loop ended without a reply or user choice, which should not
                    // happen.
                    throw new IllegalStateException("userResponse not properly set.");

                // ACCEPT CALL
                case 0:
                    HandShakeRunnable.log(tag, "User ACCEPT_CALL.");
                    // Send OUR response
                    connection.writeInt(184549377);
                    HandShakeRunnable.log(tag, "Waiting for OTHER user's ACCEPT_CALL.");
                    // After sending our accept, waits up to 5 s for the caller to echo
                    // ACCEPT_CALL; any other value or a timeout leaves the result null.
                    Integer answer = (Integer) session.getChannel().awaitFuture(reply, 5 * 1000L);
                    if (answer != null && answer == 184549377) {
                        HandShakeRunnable.log(tag, "OTHER user ACCEPT_CALL received");
                        result = TerminalState.TERMINAL;
                    }
                    break;

                // REJECT CALL:
                case 1:
                    HandShakeRunnable.log(tag, "User REJECT_CALL");
                    // Send OUR response
                    connection.writeInt(184549378);
                    break;
                }
            }
        } else {
            HandShakeRunnable.log(tag, "shouldAcceptCall is false");
            // the caller is not in our contacts
            connection.writeInt(184549382);
        }
        HandShakeRunnable.log(tag, "returning result : " + result);
        return result;
    }
}
