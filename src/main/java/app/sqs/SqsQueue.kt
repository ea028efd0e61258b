/*
 * Wraps one SQS queue URL around a client shared by every instance, offering repeated or single
 * receives, deletes, and single or batched sends. streamMessages returns a lazy sequence whose
 * loop remembers message ids already yielded, so a message delivered again within that iteration
 * is logged and dropped. Send methods attach message attributes only when the SimpleMessage
 * carries them.
 */
package app.sqs

import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.DeleteMessageResult
import com.amazonaws.services.sqs.model.Message
import com.amazonaws.services.sqs.model.MessageAttributeValue
import com.amazonaws.services.sqs.model.ReceiveMessageRequest
import com.amazonaws.services.sqs.model.SendMessageBatchRequest
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry
import com.amazonaws.services.sqs.model.SendMessageBatchResult
import com.amazonaws.services.sqs.model.SendMessageRequest
import com.amazonaws.services.sqs.model.SendMessageResult
import org.slf4j.LoggerFactory

class SqsQueue(
    private val queueUrl: String
) {

    companion object {
        /**
         * Built once, on first use by any instance, through the SDK's default client builder.
         */
        private val client by lazy { AmazonSQSClientBuilder.defaultClient() }

        private val logger = LoggerFactory.getLogger("sqsLogger")!!
    }

    /**
     * Text after the last slash; for example, ".../123/orders" gives "orders". It is used only in
     * log lines.
     */
    val queueName = queueUrl.substringAfterLast("/")

    // Keeps receiving batches until one brings no new message; ids already seen in this call are skipped.
    fun streamMessages(): Sequence<Message> = sequence {
        // Holds the ids of every message yielded so far by this sequence, so it grows with each
        // batch.
        val outsider: MutableList<String> = mutableListOf()
        var call = true
        var messages = emptyList<Message>()

        while (call) {
            // Ids from the previous batch are recorded here, before the next receive; on the first
            // pass nothing is added.
            outsider += messages.map { it.messageId }

            // Since sequence is lazy, this request is only made once the consumer has pulled past
            // the previous batch.
            messages = client.receiveMessage(
                ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)
            )
                .messages
                .let {
                    val (outsiders, insiders) = it.partition { message -> message.messageId in outsider }

                    outsiders.forEach { message ->
                        logger.warn("Queue: $queueName - message with id: ${message.messageId} was already processed during this call. Skipping.")
                    }

                    // An empty reply, or one made only of repeats, ends the loop after this round.
                    call = insiders.isNotEmpty()

                    insiders
                }

            yieldAll(messages)
        }
    }

    /**
     * One request with no duplicate filtering; limit is passed to the request as given.
     */
    fun receiveMessages(limit: Int): Sequence<Message> =
        client.receiveMessage(
            ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(limit)
        )
            .messages
            .asSequence()

    fun deleteMessage(message: Message) = deleteMessage(message.receiptHandle)

    fun deleteMessage(receiptHandle: String): DeleteMessageResult =
        client.deleteMessage(queueUrl, receiptHandle)

    fun sendMessage(message: SimpleMessage): SendMessageResult =
        client.sendMessage(
            SendMessageRequest()
                .withQueueUrl(queueUrl)
                .withMessageBody(message.body)
                .apply {
                    message.attributes?.let { withMessageAttributes(it) }
                }
        )

    /**
     * Entry ids "msg_0", "msg_1", … follow argument order, so per-entry results map back by index.
     */
    fun sendMessageBatch(vararg messages: SimpleMessage): SendMessageBatchResult =
        client.sendMessageBatch(
            SendMessageBatchRequest()
                .withQueueUrl(queueUrl)
                .withEntries(
                    messages.mapIndexed { i, simpleMessage ->
                        SendMessageBatchRequestEntry("msg_$i", simpleMessage.body)
                            .apply {
                                simpleMessage.attributes?.let { withMessageAttributes(it) }
                            }
                    }
                )
        )

    data class SimpleMessage(
        val body: String,
        val attributes: Map<String, MessageAttributeValue>? = null
    )
}
