package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.data.net.ApprovalListDto
import com.daltaren.ecoghost.data.net.ApproveRequest
import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.EditRequest
import com.daltaren.ecoghost.data.net.RejectRequest
import javax.inject.Inject
import javax.inject.Singleton

/** The approvals queue and its actions; each action tells Home to reload. */
@Singleton
class ApprovalsRepository @Inject constructor(
    private val api: EcoApi,
    private val finance: FinanceRepository,
) {
    /** scope: "review" or "mine". */
    suspend fun list(scope: String): ApprovalListDto = api.approvals(scope)

    suspend fun approve(id: String, edits: EditRequest? = null) = act { api.approve(id, ApproveRequest(edits)) }

    suspend fun reject(id: String, reason: String) = act { api.reject(id, RejectRequest(reason.trim())) }

    suspend fun resubmit(id: String, edits: EditRequest? = null) = act { api.resubmit(id, ApproveRequest(edits)) }

    suspend fun withdraw(id: String) = act { api.withdraw(id) }

    private suspend fun act(call: suspend () -> Unit) {
        call()
        finance.notifyChanged()
    }

    companion object {
        /** Cents as editable text without thousands marks: 123456 → "1234,56". */
        fun centsText(cents: Long): String = Money.format(cents).replace(".", "")

        fun cents(text: String): Long = AmountInput.cents(text)

        /**
         * The corrections made in the sheet, or null when nothing changed. A blank description or
         * a zero amount counts as unchanged; the incoming amount applies to paired entries only.
         */
        fun edits(
            dto: ApprovalItemDto,
            description: String,
            amount: String,
            accountId: String,
            categoryId: String?,
            toAmount: String,
        ): EditRequest? {
            val out = EditRequest(
                description = description.trim().takeIf { it.isNotEmpty() && it != dto.description },
                amount = cents(amount).takeIf { it > 0 && it != dto.from.amount },
                accountId = accountId.takeIf { it != dto.from.accountId },
                // A cleared category can't be sent: null means "unchanged" in an EditRequest.
                categoryId = categoryId.takeIf { it != dto.category?.id },
                toAmount = dto.to?.let { to -> cents(toAmount).takeIf { it > 0 && it != to.amount } },
            )
            return out.takeIf { it != EditRequest() }
        }
    }
}
